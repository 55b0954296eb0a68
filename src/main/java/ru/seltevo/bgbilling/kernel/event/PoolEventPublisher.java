/*
 * Collects events of one class, module and plugin in a bounded queue and publishes them in
 * batches. A shared two-thread scheduler drains the queue at a fixed delay, by default every 1000
 * ms with room for 500 events; when the queue is full, the caller drains and publishes the batch
 * itself. Subclasses decide how a batch is wrapped and sent. close flushes and stops the schedule;
 * publishAfterCommit defers publish until a commit.
 */
package ru.seltevo.bgbilling.kernel.event;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.worker.Commitable;
import ru.seltevo.common.worker.CommitableHandler;
import ru.seltevo.common.worker.ThreadContext;
import ru.seltevo.common.worker.WorkerThreadFactory;

public abstract class PoolEventPublisher<E extends Event>
    implements Runnable
{
    private static final Logger logger = Logger.getLogger( PoolEventPublisher.class );

    /**
     * Holds the publisher weakly so the scheduled task does not keep it reachable; once it is
     * collected, run does nothing.
     */
    final static class WeakWorker<E extends Event>
        implements Runnable
    {
        private WeakReference<PoolEventPublisher<E>> ref;

        WeakWorker(PoolEventPublisher<E> ep)
        {
            this.ref = new WeakReference<PoolEventPublisher<E>>( ep );
        }

        public void run()
        {
            PoolEventPublisher<E> ep = ref.get();
            if( ep != null )
                ep.run();
        }
    }

    private final Class<E> clazz;

    final int moduleId;

    final int pluginId;

    private final EventProcessor eventProcessor;

    final ScheduledFuture<?> future;

    private final BlockingQueue<E> queue;

    private static final ScheduledExecutorService EXECUTOR_SERVICE = Executors.newScheduledThreadPool( 2,
        new WorkerThreadFactory( "evpool-pblsh", null, null ) );

    PoolEventPublisher(EventProcessor eventProcessor, Class<E> clazz, int moduleId, int pluginId)
    {
        this( eventProcessor, clazz, moduleId, pluginId, 500, 1000 );
    }

    PoolEventPublisher(EventProcessor eventProcessor, Class<E> clazz, int moduleId, int pluginId, int capacity,
        long delay)
    {
        this.clazz = clazz;
        this.moduleId = moduleId;
        this.pluginId = pluginId;
        this.eventProcessor = eventProcessor;
        this.queue = new ArrayBlockingQueue<E>( capacity );
        this.future = EXECUTOR_SERVICE.scheduleWithFixedDelay( new WeakWorker<E>( this ), delay, delay,
            TimeUnit.MILLISECONDS );
    }

    public void publish(E e) throws BGException
    {
        assert !future.isCancelled();

        // A full queue is handled under the lock: another thread may have drained it meanwhile, so
        // the offer is retried; otherwise all queued events plus e, last, are published in the
        // caller's thread. With capacity 500 and 500 queued, the batch holds 501 events.
        if( !queue.offer( e ) )
        {
            List<E> list;

            synchronized( this )
            {
                if( queue.offer( e ) )
                    return;

                list = new ArrayList<E>();
                queue.drainTo( list );

                list.add( e );
            }

            publish( eventProcessor, clazz, list );
        }
    }

    public void run()
    {
        List<E> list = new ArrayList<E>();
        // Takes only what is queued now; later events wait for the next run.
        queue.drainTo( list );

        if( list.size() > 0 )
        {
            try
            {
                // Checked only with assertions enabled: every event must carry this publisher's
                // module and plugin.
                assert check( list );
                publish( eventProcessor, clazz, list );
            }
            catch( BGException e )
            {
                // A failed batch is logged and its events are not requeued.
                logger.error( e.getMessage(), e );
            }
        }
    }

    private boolean check(List<E> list)
    {
        for( E e: list )
        {
            if( e.getModuleId() != moduleId || e.getPluginId() != pluginId )
                return false;
        }

        return true;
    }

    protected abstract void publish(EventProcessor eventProcessor, Class<E> clazz, List<E> list)
        throws BGException;

    public void close()
    {
        run(); // публикуем все оставшееся
        // cancel(false) lets a run already in progress finish.
        future.cancel( false );
    }

    @Override
    protected void finalize()
        throws Throwable
    {
        if( !future.isCancelled() )
            close();

        super.finalize();
    }

    public void publishAfterCommit(CommitableHandler context, final E e)
    {
        // Publishing waits until the handler calls commit on this Commitable.
        context.addCommitable( new Commitable()
        {
            final public void commit()
                throws Exception
            {
                PoolEventPublisher.this.publish( e );
            }
        } );
    }

    public void publishAfterCommit(final E e)
    {
        // Same, using the CommitableHandler of the current thread context.
        ThreadContext.get( CommitableHandler.class ).addCommitable( new Commitable()
        {
            final public void commit()
                throws Exception
            {
                PoolEventPublisher.this.publish( e );
            }
        } );
    }

}
