package drm;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the licence wrapper's closing screen (outside code, not served by any registry):
 * a blank canvas that ends the MIDlet once started.
 */
public class DRMCanvas extends Canvas
{
	private final DRMI midlet;

	public DRMCanvas(DRMI midlet)
	{
		this.midlet = midlet;
	}

	protected void paint(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
	}

	public void start()
	{
		midlet.DRMQuit();
	}
}
