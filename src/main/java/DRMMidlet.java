/*
 * Serves as the MIDlet entry point that wraps the RockNRoll game in a DRM layer: startApp
 * initializes once and hands control to a DRMThread, which comes back through the DRMI callbacks.
 * DRMRun starts the game, and destroyApp shows a DRMCanvas first; DRMIQuit and DRMQuit then finish
 * shutdown using the active, quitting and quitRequested flags.
 */
import drm.DRMCanvas;
import drm.DRMI;
import drm.DRMThread;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DRMMidlet extends RockNRoll implements DRMI {
   private boolean active = false;
   public static DRMMidlet midlet;
   private boolean unconditional;
   /**
    * Set by destroyApp so that DRMIQuit does not start a second shutdown.
    */
   private boolean quitting = false;
   /**
    * Set by DRMQuit before destroySuper so that the DRMIQuit call reached through
    * RockNRoll.destroyApp ends with notifyDestroyed instead of reopening the DRM canvas.
    */
   private boolean quitRequested = false;
   public DRMMidlet() {
      System.out.println("DRM-create");
      midlet = this;
      this.resumeRequest();
   }
   public void DRMStartGame() {
      // With active already true, the startApp call below skips its setup branch.
      this.active = true;
      this.startApp();
   }
   public void startApp() {
      if (!this.active) {
         this.active = true;
         this.initGame();
         new DRMThread(this).start();
      }
   }
   public void pauseApp() {
      if (this.active == true) {
         this.pauseSuper();
      } else {
         System.out.println("DRM-pauseApp");
      }
   }
   public void destroyApp(boolean unconditional) {
      this.unconditional = unconditional;
      System.out.println("DRM-destroy");
      this.quitting = true;
      DRMCanvas displayable = new DRMCanvas(this);
      Display.getDisplay(this).setCurrent(displayable);
      displayable.start();
   }
   public void DRMIQuit() {
      System.out.println("DRMIQuit");
      if (this.quitRequested) {
         this.notifyDestroyed();
      } else {
         if (!this.quitting && this.active) {
            this.destroyApp(false);
         }
      }
   }
   public void DRMQuit() {
      System.out.println("DRMQuit");
      if (this.active) {
         this.quitRequested = true;
         this.destroySuper();
      }
      this.notifyDestroyed();
   }
   private void initGame() {
      try {
         this.initializeConstructor();
      } catch (Exception e) {
         System.out.println("APP-error");
         e.printStackTrace();
      }
   }
   private void pauseSuper() {
      super.pauseApp();
   }
   /**
    * destroyApp inside the defined superclass.
    */
   private void destroySuper() {
      super.destroyApp(this.unconditional);
   }
   public void DRMRun() {
      try {
         super.startApp();
      } catch (Exception e) {
         System.out.println("APP-error");
         e.printStackTrace();
      }
   }
}
