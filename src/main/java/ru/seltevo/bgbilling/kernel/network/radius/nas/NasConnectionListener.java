package ru.seltevo.bgbilling.kernel.network.radius.nas;

/**
 * Listener of the {@link NasConnectionInspector}: told when a session could not be killed
 * or modified (CoA) after all retries.
 */
public interface NasConnectionListener
{
	public void notKilled( NasConnection<?> con );

	public void notModified( NasConnection<?> con );
}
