/*
 * Plays one MIDI track at a time through a single shared Player: play reuses it when the track
 * matches, and otherwise releases it and builds a new one from a bundled resource; stop releases
 * it.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer
{
	private static int currentTrack = -1;
	private static Player player = null;
	protected static void play(int midiNumber, int loop)
	{
		// When sound is off nothing plays, but lastTime is still updated.
		if(GameCore.soundOn)
			try
			{
				// On the reuse path the volume is reset to 33 and the existing player restarts.
				if(player != null && midiNumber == currentTrack)
				{
					try
					{
						VolumeControl vc;
						if((vc = (VolumeControl)player.getControl("VolumeControl")) != null)
							vc.setLevel(33);
					}
					catch(Throwable ex1){}
					player.start();
				}
				else
				{
					if(player != null) // stop previous song
					{
						player.stop();
						player.deallocate();
						player.close();
						player = null;
					}
					// The resource name is resourcePaths[midiNumber] + ".mid". Every error, including
					// a missing file, is swallowed.
					if ((player = Manager.createPlayer(BallGame.resourceClass.getResourceAsStream(GameCore.resourcePaths[midiNumber] + ".mid"), "audio/midi")) != null) {
						player.realize();
						try {
							VolumeControl volume;
							if ((volume = (VolumeControl)player.getControl("VolumeControl")) != null) {
								volume.setLevel(33);
							}
						} catch (Throwable ex2) {
						}
						// Per the MMAPI, -1 loops forever; 0 throws, and the outer catch swallows
						// that.
						player.setLoopCount(loop);
						player.start();
					}
				}
			}
			catch (Throwable ex) {
			}
		GameCore.lastTime = System.currentTimeMillis();
	}
	public static final void stop()
	{
		if(player != null)
		{
			try
			{
				player.stop();
				player.deallocate();
				player.close();
				player = null;
			} catch (Exception ex) {
				// The player is dropped even on failure, so the next play builds a fresh one.
				player = null;
			}
		}
	}
}
