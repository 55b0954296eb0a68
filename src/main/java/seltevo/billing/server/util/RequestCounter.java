package seltevo.billing.server.util;

import java.util.concurrent.TimeUnit;

import ru.seltevo.common.util.FrequencyCounter;

/**
 * Number of requests during the last given seconds (e.g. per minute for the RADIUS status).
 */
public class RequestCounter
{
	private final FrequencyCounter counter;

	public RequestCounter( int seconds )
	{
		this.counter = new FrequencyCounter( seconds, TimeUnit.SECONDS );
	}

	public void addRequestCount()
	{
		// Adding and reading both use wall-clock time, so the window ends at the moment of the
		// call.
		counter.add( System.currentTimeMillis(), 1 );
	}

	public int getCount()
	{
		return (int)counter.get( System.currentTimeMillis() );
	}
}
