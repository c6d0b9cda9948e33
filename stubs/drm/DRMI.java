package drm;

/**
 * Stand-in for the licence wrapper's callback interface (outside code, not served by any
 * registry): what the wrapper calls on the MIDlet it guards.
 */
public interface DRMI
{
	/** The licence is refused or the wrapper is done: the MIDlet must end. */
	void DRMQuit();
}
