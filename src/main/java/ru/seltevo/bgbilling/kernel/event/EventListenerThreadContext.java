/*
 * Event-processing context built over a given or freshly created ConnectionSet, and the factory
 * for the executor that runs event tasks. getConnectionSet normally returns the set from
 * construction, and creates one lazily only if none exists. newExecutorService builds a fixed pool
 * whose threads each get an EventListenerContext from the factory. When the pool is saturated, a
 * rejected WorkerTask runs on the submitting thread with a temporary context that is created,
 * initialised and destroyed around the run.
 */
package ru.seltevo.bgbilling.kernel.event;

import java.sql.Connection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.util.ConnectionHolder;
import ru.seltevo.common.worker.ThreadContext;
import ru.seltevo.common.worker.ThreadContextFactory;
import ru.seltevo.common.worker.WorkerTask;

final class EventListenerThreadContext
extends EventListenerContext
{
	protected EventListenerThreadContext(
		ServerContext parentCcontext,
		String applicationName
	)
	{
		super( parentCcontext, applicationName );
	}

	protected EventListenerThreadContext(
		Setup setup,
		Connection currentConnection,
		String applicationName
	)
	{
		super(
			setup,
			ConnectionSet.newInstance( setup, currentConnection, false ),
			applicationName
		);
	}

	protected EventListenerThreadContext(
		Setup setup,
		String applicationName
	)
	{
		super(
			setup,
			ConnectionSet.newInstance( setup, false ),
			applicationName
		);
	}

	@Override
	public ConnectionSet getConnectionSet()
	{
		// With assertions enabled a missing set fails here; otherwise the lazy branch below
		// creates one.
		assert( connectionSet != null );

		if( connectionSet == null )
		{
			ThreadContext ctx = ThreadContext.get();

			// Reuses the connection of another context already active on this thread; the check
			// against this keeps the context from sourcing the connection from itself.
			if( ctx instanceof ConnectionHolder && ctx != this )
			{
				Connection con = ((ConnectionHolder)ctx).getConnection();
				return connectionSet = ConnectionSet.newInstance( setup, con, true );
			}
			else
			{
				return connectionSet = ConnectionSet.newInstance( setup, true );
			}
		}

		return connectionSet;
	}

	public static ExecutorService newExecutorService(
		final EventProcessor ep,
		int threadCount,
		int queueCapacity
	)
	{
		ThreadContextFactory<ThreadContext> threadContextFactory = new ThreadContextFactory<ThreadContext>()
		{
			@Override
			public ThreadContext newThreadContext() {
				// Pool threads get a plain EventListenerContext, not this class.
				return new EventListenerContext( ep.setup, ep.applicationName );
			}
		};

		// Caller-runs policy: when threads and queue are full, the submitting thread (for example
		// the JMS delivery thread in Consumer.onMessage) runs the task itself, which slows intake.
		// Once the executor is shut down, rejected tasks are dropped.
		RejectedExecutionHandler callerRuns = new RejectedExecutionHandler()
		{
			@Override
			public void rejectedExecution( Runnable r, ThreadPoolExecutor e )
			{
				if( !e.isShutdown() )
				{
					if( r instanceof WorkerTask<?> )
					{
						// A WorkerTask needs a context to run, so one is made just for this call
						// and destroyed in finally even if the task throws.
						WorkerTask<ThreadContext> w = (WorkerTask<ThreadContext>)r;
						ThreadContext context = threadContextFactory.newThreadContext();

						context.init();
						try
						{
							w.setContext( context );
							w.run();
							w.setContext( null );
						}
						finally
						{
							context.destroy();
						}
					}
					else
					{
						r.run();
					}
				}
			}
		};

		return WorkerTask.newFixedThreadPool(
			"event-proc",
			"mq",
			threadContextFactory, 
			threadCount,
			Math.max( queueCapacity, 8 ),
			callerRuns
		);
	}
}
