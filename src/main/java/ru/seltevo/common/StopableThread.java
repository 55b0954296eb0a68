package ru.seltevo.common;

/**
 * Thread whose run() loops while working is true; shutdown() ends the loop.
 */
public abstract class StopableThread
	extends Thread
{
	/**
	 * Volatile so the looping thread sees shutdown() from another thread.
	 */
	protected volatile boolean working = true;

	public StopableThread()
	{}

	/**
	 * Clears working and interrupts a wait of the thread.
	 */
	public void shutdown()
	{
		working = false;
		interrupt();
	}
}
