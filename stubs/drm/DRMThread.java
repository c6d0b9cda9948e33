package drm;

/**
 * Stand-in for the licence wrapper's check (outside code, not served by any registry). There is
 * no licence server here, so the check always refuses and ends the MIDlet.
 */
public class DRMThread extends Thread
{
	private final DRMI midlet;

	public DRMThread(DRMI midlet)
	{
		this.midlet = midlet;
	}

	public void run()
	{
		System.out.println("DRM-refused");
		midlet.DRMQuit();
	}
}
