package ru.seltevo.bgbilling.kernel.event;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.worker.WorkerTask;

/**
 * Worker that pulls messages from a synchronous consumer on its own thread. It is also the
 * listener, so messages passed to consumer.onMessage0 end up in doTask.
 */
public abstract class EventWorker
extends WorkerTask<EventListenerContext>
implements EventListener<Event>
{
	private static final Logger logger = Logger.getLogger(EventWorker.class);

	protected AbstractConsumer consumer;

	/**
	 * batchWait is how long doTasks waits for the next task before ending a batch. errorPause is
	 * the sleep after a failed pass, 60 s by default.
	 */
	protected long batchWait = 5000L;
	protected long errorPause = 60000L;

	/**
	 * Volatile so that shutdown from another thread ends the loop after the current pass.
	 */
	protected volatile boolean working = true;

	protected final int moduleId;

	/**
	 * @see #runWorker()
	 */
	private Object firstTask;

	protected EventWorker( int moduleId )
	throws BGException
	{
		this.moduleId = moduleId;
	}

	/**
	 * Устанавливает новый консьюмер, закрывая предыдущий.
	 * @param clazz
	 * @param query - запрос. null, если запрос не указывается.
	 * @throws BGException
	 */
	public synchronized void setConsumer( Class<? extends Event> clazz, String query )
	throws BGException
	{
		try
		{
			// The old consumer is closed before the new one is created. The new consumer uses
			// plugin 0.
			if( consumer != null )
				consumer.close();

			consumer = EventProcessor.getInstance().newSyncConsumer( clazz, moduleId, 0, query );
		}
		catch( Exception e )
		{
			throw new BGException( e );
		}
	}

	public EventWorker( EventProcessor ep,
		Class<? extends Event> clazz,
		int moduleId,
		int pluginId,
		String query )
	throws BGException
	{
		try
		{
			this.moduleId = moduleId;
			consumer = ep.newSyncConsumer( clazz, moduleId, pluginId, query );
		}
		catch( Exception e )
		{
			throw new BGException( e );
		}
	}

	public EventWorker(
		EventProcessor ep,
		String destination,
		int moduleId,
		int pluginId,
		String query,
		boolean autoAcknowledge,
		Class<?>...classes
	)
	throws BGException
	{
		try
		{
			this.moduleId = moduleId;
			consumer = ep.newSyncConsumer( destination, moduleId, pluginId, query, autoAcknowledge, false, 2, 4, 0L, (Class<? extends Event>[])classes );
		}
		catch( Exception e )
		{
			throw new BGException( e );
		}
	}

	@Override
	protected void runImpl()
	throws Exception
	{
		// Each pass first polls for 100 ms and then blocks. The context is recycled after every
		// pass. An interrupt during the pause is logged but does not end the loop; only working =
		// false does.
		while( working )
		{
			int result = internalRunWorker( 100L, true );

			context.recycle();

			if( result < 0 )
			{
				// если произошла ошибка
				try
				{
					logger.info( "Execution error - waiting " + errorPause + "ms for next try." );
					Thread.sleep( errorPause );
				}
				catch(InterruptedException ex)
				{
					Thread.interrupted();

					logger.error( ex );
				}
			}
		}
	}

	/**
	 * Выполняет метод {@link #runWorker()} для первой задачи, возвращает
	 * посредством чего каким результатом завершилось выполнение:
	 * -1 - ошибка, 0 - пусто, 1 - успешно
	 */
	protected int internalRunWorker(
		long timeout,
		boolean wait
	)
	{
		int result = 0;

		try
		{
			// Receiving and processing of a pass happen under the consumer's lock.
			synchronized( consumer )
			{
				firstTask = poll( timeout );

				if( wait )
				{
					// receive() blocks until a message arrives or the consumer is closed, in which
					// case it returns null. runWorker is called in both cases.
					if( firstTask == null )
						firstTask = consumer.mc.receive(); // если не удалось получить задание, то ожидаем

					result = runWorker() ? 1 : -1;
				}
				else
					if( firstTask != null )
						result = runWorker() ? 1 : -1;
			}
		}
		catch( Throwable ex )
		{
			result = -1;

			// Recovering the session makes unacknowledged messages be delivered again.
			if( consumer.eventProcessor.syncAcknowledgeFix )
			{
				try
				{
					consumer.session.recover();
				}
				catch( JMSException ex2 )
				{
					logger.error( ex2.getMessage(), ex2 );
				}
			}

			logger.error( this.getClass() + ": " + ex.getMessage(), ex );
		}

		return result;
	}

	/**
	 * Изымает первое задание, если ранее оно было получено.
	 * @return null, если задания больше нет, или ранее его получением его не был вызван.
	 */
	protected Object pollFirstTask()
	{
		// One-shot: a second call returns null until a new pass stores a task.
		Object firstTask = this.firstTask;
		if( firstTask != null )
		{
			this.firstTask = null;

			return firstTask;
		}

		return null;
	}

	/**
	 * Изымает первое задание. Если ранее оно было получено, то возвращает
	 * ранее полученное первое задание.
	 * @return сообщение или событие или null, если с timeout-а задания небыло.
	 * @throws BGException
	 */
	protected Object poll( long timeout )
	throws BGException
	{
		// A stored first task is returned without waiting. In JMS a timeout of 0 never expires, so
		// poll(0) blocks until a message arrives.
		Object firstTask = this.firstTask;
		if( firstTask != null )
		{
			this.firstTask = null;
			return firstTask;
		}

		try{
			return consumer.mc.receive( timeout );
		}catch(JMSException ex){
			throw new BGException(ex);
		}
	}

	/**
	 * Выполняет задания, пока они поступают в течение batchWait мсек.
	 * Ошибки записываются в лог.
	 * @return true, если задания закончились, false при ошибке выполнения
	 */
	public boolean doTasks()
	throws BGException
	{
		// Returns true once batchWait passes with no task. With 5000 ms, the batch ends 5 s after
		// the last task. Returns false on the first failed task or on an exception.
		try{
			Object task;

			for( ;; )
			{
				task = poll( batchWait );

				if( task == null )
					return true;

				if( !internalDoTask( task ) )
					break;
			}
		}
		catch( Exception ex ){
			logger.error( ex.getMessage(), ex );
		}

		return false;
	}

	protected boolean internalDoTask( Object task )
	throws JMSException, JAXBException, BGException
	{
		// Messages go through onMessage0 with this worker as listener, so commit and reply are
		// handled there. Other tasks are committed here only when doTask does not throw
		// BGException.
		if( task instanceof Message )
		{
			if( !consumer.onMessage0( (Message)task, context, this ) )
				return false;
		}
		else
		{
			try
			{
				doTask( task );
				context.commit();
			}
			catch( BGException ex )
			{
				logger.error(ex.getMessage(), ex);
				return false;
			}
		}

		return true;
	}

	/**
	 * Метод должен вернуть true, если вся работа выполнена успешно и false в
	 * ином-случае.
	 *
	 * @throws BGException если произошла ошибка при получении
	 * задания или при его обработке
	 */
	protected abstract boolean runWorker() throws BGException;

	@Override
	public void notify( Event e, EventListenerContext ctx )
	throws BGException
	{
		doTask( e );
	}

	/**
	 * Выполняет задание.
	 *
	 * @param task
	 * @return
	 * @throws BGException при возникновении ошибки
	 */
	public abstract Object doTask( Object task ) throws BGException;

	public void shutdown() throws BGException
	{
		// The flag is cleared before closing the consumer. Closing makes a blocked receive()
		// return, so the loop can exit.
		working = false;
		try{
			consumer.close();
		}
		catch( JMSException e ){
			throw new BGException(e);
		}
	}
}
