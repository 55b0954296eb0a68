/*
 * Receives JMS messages for one event subscription and passes each parsed event to an
 * EventListener, either on the delivering thread or on the processor's executor. onMessage makes
 * that choice. With no executor it swaps the thread's ThreadContext for this consumer's
 * eventListenerContext around onMessage0. Otherwise it queues an EventListenerRunnable, which
 * calls onMessage0 with the pool thread's own context. onMessage0 does the parsing, unpacking,
 * committing and replying, and its boolean result tells callers whether processing succeeded.
 */
package ru.seltevo.bgbilling.kernel.event;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.worker.ThreadContext;
import ru.seltevo.common.worker.WorkerTask;

public final class Consumer
extends AbstractConsumer
implements MessageListener
{
	private static final Logger logger = Logger.getLogger(Consumer.class);
	private static final Logger elRunnableLogger = Logger.getLogger(EventListenerRunnable.class);

	/**
	 * Executor task for one message; the context passed to onMessage0 is the one WorkerTask
	 * supplies for the pool thread, not the consumer's shared eventListenerContext.
	 */
	final class EventListenerRunnable
	extends WorkerTask<EventListenerContext>
	implements Runnable
	{
		private final Message message;
		private final Consumer consumer;

		protected EventListenerRunnable( Message message, Consumer consumer )
		{
			this.message = message;
			this.consumer = consumer;
		}

		@Override
		protected void runImpl()
		{
			try
			{
				consumer.onMessage0( message, context, consumer );
			}
			catch( Exception ex )
			{
				// Failures are logged with the destination here because nothing above runImpl
				// reports them.
				elRunnableLogger.error( consumer.destination + ": " + ex.getMessage(), ex );
			}
		}
	}

//================================================================================================================================
//================================================================================================================================

	public Consumer(
		EventProcessor eventProcessor,
		Session session,
		Class<? extends Event> clazz,
		EventType eventType,
		int moduleId,
		int pluginId,
		String destination,
		String query,
		boolean setMessageListener
	)
	throws JMSException, JAXBException
	{
		super( eventProcessor, session, clazz, eventType, moduleId, pluginId, destination, query, setMessageListener );
	}

	public Consumer(
		EventProcessor eventProcessor,
		Session session,
		int moduleId,
		int pluginId,
		String destination,
		String query,
		boolean queue,
		boolean noLocal,
		int deliveryMode,
		int priority,
		long timeToLive,
		Class<? extends Event>... classes
	)
	throws JMSException, JAXBException
	{
		super(eventProcessor, session, moduleId, pluginId, destination, query, queue, noLocal, deliveryMode, priority, timeToLive, classes);
	}

	@Override
	protected boolean onMessage0(
		Message message,
		final EventListenerContext ctx,
		final EventListener<Event> listener
	)
	throws JMSException, JAXBException, BGException
	{
		Event e = (Event)parseMessage( message );

		// A pooled list is unpacked and each event goes to the listener on its own, so one failing
		// event is logged and the rest still run; no reply is sent and the result is always true.
		if( e instanceof PoolEventList )
		{
			for ( Event ee : ((PoolEventList<?>)e).list )
			{
				if( logger.isDebugEnabled() )
					logger.debug( "Caught " + message.getStringProperty("bg:app") + ":" + ee );

				try
				{
					listener.notify( ee, ctx);
				}
				catch( Exception ex )
				{
					logger.error(ex.getMessage(), ex);
				}

				// Runs after every event in the list, whether or not notify threw for it.
				ctx.commit(); // TODO транзакции могут начинаться переиодически, поэтому надо откатывать изменения для пробежавшего события при ошибке
			}

			return true;
		}

		if( logger.isDebugEnabled() )
			logger.debug( "Caught from " + message.getStringProperty("bg:app") + " " + e );

		try
		{
			// Commit comes before the reply, so a synchronous sender gets its answer only after
			// the changes are committed; on failure the reply carries the exception and false is
			// returned, which makes EventWorker.internalDoTask stop its batch.
			listener.notify( e, ctx );
			ctx.commit();
			trySendReply( message, e, null );
			return true;
		}
		catch( Exception ex )
		{
			trySendReply( message, e, ex );
			logger.error(ex.getMessage(), ex);
			return false;
		}
	}

	@Override
	public void onMessage( Message message )
	{
		if( eventProcessor.executor == null )
		{
			// Saved so the caller's context can be put back once the message is handled.
			ThreadContext parentContext = ThreadContext.get();

			try
			{
				// замена текущего экземпляра контекста в потоке на экземпляр ассоциированный с обработчиком событий
				ThreadContext.set( eventListenerContext );

				onMessage0( message, eventListenerContext, this );
			}
			catch( Exception ex )
			{
				logger.error( destination + ": " + ex.getMessage(),  ex );
			}
			finally
			{
				// If the thread had no context before, eventListenerContext stays set on it after
				// return.
				if( parentContext != null )
					ThreadContext.set( parentContext );

				// Recycled after every message because the same context instance is reused for
				// each inline delivery.
				eventListenerContext.recycle();
			}
		}
		else
		{
			// Returns at once; the message is processed asynchronously on a pool thread.
			eventProcessor.executor.execute( new EventListenerRunnable( message, this ) );
		}
	}
}
