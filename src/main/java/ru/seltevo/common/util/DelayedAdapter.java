package ru.seltevo.common.util;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * Delayed element of a DelayQueue that expires at a given time.
 */
public abstract class DelayedAdapter
	implements Delayed
{
	/**
	 * Values below this (about the year 1973 as a time) are delays, not times.
	 */
	private static final long MIN_ABSOLUTE_TIME = 100000000000L;

	/**
	 * Expiry time, System.currentTimeMillis() scale.
	 */
	protected final long expireTime;

	/**
	 * @param expire expiry time in milliseconds (System.currentTimeMillis() scale), or a delay in
	 *            milliseconds from now when it is too small to be a time
	 */
	public DelayedAdapter( long expire )
	{
		// A small value is a delay from now: expire 5000 gives currentTimeMillis() + 5000. A value
		// at or above MIN_ABSOLUTE_TIME is kept as an absolute time.
		this.expireTime = expire < MIN_ABSOLUTE_TIME ? System.currentTimeMillis() + expire : expire;
	}

	public long getExpireTime()
	{
		return expireTime;
	}

	@Override
	public long getDelay( TimeUnit unit )
	{
		// Negative once expired, which a DelayQueue treats as ready.
		return unit.convert( expireTime - System.currentTimeMillis(), TimeUnit.MILLISECONDS );
	}

	@Override
	public int compareTo( Delayed o )
	{
		if( o == this )
		{
			return 0;
		}
		if( o instanceof DelayedAdapter )
		{
			// Two adapters compare by stored expiry, which does not move with the clock, so their
			// order stays stable between calls.
			return Long.compare( expireTime, ( (DelayedAdapter)o ).expireTime );
		}
		// Other Delayed kinds fall back to comparing remaining delays.
		return Long.compare( getDelay( TimeUnit.MILLISECONDS ), o.getDelay( TimeUnit.MILLISECONDS ) );
	}
}
