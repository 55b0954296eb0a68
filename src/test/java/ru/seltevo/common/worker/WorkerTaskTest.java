/*
 * Checks that WorkerTask.runSync, given a factory, runs one task inside a context from that
 * factory: the context's init, then the task's runImpl, then the context's destroy, in exactly
 * that order.
 */
package ru.seltevo.common.worker;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * runSync runs each task in a fresh context of the factory.
 */
public class WorkerTaskTest
{
	@Test
	public void runSyncSetsUpAndReleasesTheContext()
	{
		final List<String> steps = Collections.synchronizedList( new ArrayList<String>() );
		class Context
			extends ThreadContext
		{
			@Override
			public void init()
			{
				steps.add( "init" );
			}

			@Override
			public void destroy()
			{
				steps.add( "destroy" );
			}
		}
		WorkerTask<Context> task = new WorkerTask<Context>()
		{
			@Override
			protected void runImpl()
			{
				steps.add( "run" );
			}
		};
		WorkerTask.runSync( new ThreadContextFactory<Context>()
		{
			@Override
			public Context newThreadContext()
			{
				return new Context();
			}
		}, task );
		// Equality with the whole list also proves each step ran only once.
		assertEquals( Arrays.asList( "init", "run", "destroy" ), steps );
	}
}
