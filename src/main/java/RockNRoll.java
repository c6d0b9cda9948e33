/*
 * Serves as the base MIDlet that owns the single GameCore: the first startApp creates and starts
 * it, and later calls show it again and flag it as resumed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RockNRoll extends MIDlet
 {
	protected static GameCore game = null;
	public RockNRoll(){}
	public void startApp()
	{
		if(game == null)
		{
			final Display display = Display.getDisplay(this);
			game = new GameCore(display,this);
			game.startGame();
		}
		else
		{
			final Display display = Display.getDisplay(this);
			display.setCurrent(game);
			game.showNotify();
			game.resumed = true;
			game.startGame();
		}
	}
	public void pauseApp(){
		if(game != null) {
			game.hideNotify();
		}
	}
	public void initializeConstructor() {}
	public void destroyApp(boolean unconditional)
	{
		// DRMIQuit is empty here, so a subclass override decides how shutdown proceeds.
		DRMIQuit();
	}
	public void DRMIQuit() {}
}
