package ru.seltevo.common.worker;

import javax.jms.JMSException;
import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;

/**
 * Обработчик задач, получаемых пакетами из очереди.
 */
public abstract class BatchWorker<E, C extends ServerContext> extends WorkerTask<C> {
	private static final Logger logger = Logger.getLogger(BatchWorker.class);

	/**
	 * Время ожидания задач в пакете для обработки.
	 * Если за это время задачи не поступили, значит, их нет.
	 */
	protected long batchWait = 5000;
	
	/**
	 * Время паузы в мс, если выполнение очередной итерации работы неудачно
	 */
	protected long errorPause = 60 * 1000;

	protected final long waitTimeout;
	protected final boolean waitEndlessly;
	
	/**
	 * Флаг, что слушатель работает.
	 * Если false, то слушатель завершит свою работу.
	 */
	protected volatile boolean working = true;

	private E firstTask;
	
	public BatchWorker() {
		this(1000);
	}
	
	/**
	 * A positive timeout means poll once for that long and give up; zero or negative means poll
	 * for 100 ms and then block in takeImpl until a task arrives.
	 */
	public BatchWorker(long waitTimeout) {
		if(waitTimeout > 0) {
			this.waitTimeout = waitTimeout;
			this.waitEndlessly = false;
		} else {
			this.waitTimeout = 100;
			this.waitEndlessly = true;
		}
	}

	@Override
	protected synchronized void runImpl() throws Exception {
		// Each pass handles one batch; a negative result is a failed batch and costs errorPause ms
		// before the next pass, while 0 (nothing polled) loops at once.
		while (working) {
			int result = internalRunWorker(waitTimeout, waitEndlessly);
			if (result < 0) {
				try {
					logger.info("Execution error - waiting " + errorPause + "ms for next try.");
					Thread.sleep(errorPause);
				} catch (InterruptedException e) {
					Thread.interrupted(); //clear interrupted status
					logger.error(e);
				}
			}
		}
		// After shutdown one last non-blocking pass with a 1000 ms poll drains whatever is already
		// queued.
		internalRunWorker(1000, false);
	}

	protected abstract E takeImpl() throws Exception;
	
	protected int internalRunWorker(long timeout, boolean wait) {
		int result = 0;
		try {
			// poll returns a task held over in firstTask first, so the runWorker call below gets
			// to see the task polled here.
			firstTask = poll(timeout);
			if (wait) {
				if (firstTask == null) {
					firstTask = takeImpl();
				}
				// In endless mode runWorker is always called, since takeImpl blocks until it
				// yields a task.
				result = runWorker() ? 1 : -1;
			} else if (firstTask != null) {
				result = runWorker() ? 1 : -1;
			}
		} catch (Throwable e) {
			result = -1;
			logger.error(getClass() + ": " + e.getMessage(), e);
		}
		return result;
	}

	protected abstract E pollImpl(long timeout) throws Exception;
	
	/**
	 * A task held over in firstTask is handed out exactly once and then cleared; only after that
	 * does the call reach the queue.
	 */
	protected E poll(long timeout) throws BGException {
		E firstTask = this.firstTask;
		if(firstTask != null) {
			this.firstTask = null;
			return firstTask;
		} else {
			try {
				return pollImpl(timeout);
			} catch (Exception ex) {
				throw new BGException(ex);
			}
		}	
	}
	
	
	/**
	 * Обрабатывает задачи, пока они поступают в течение {@link #batchWait} мс.
	 *
	 * @return true, если задачи закончились без ошибок, false при ошибке обработки
	 * @throws BGException
	 */
	public boolean doTasks() throws BGException {
		try {
			// The batch ends when no task arrives within batchWait ms; the first task that fails
			// stops it with false.
			for (;;) {
				E task = poll(batchWait);
				if (task == null) {
					return true;
				}
				if (!internalDoTask(task)) {
					return false;
				}
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			return false;
		}
	}
	
	/**
	 * The context is committed after each task on its own, so an error in a later task cannot undo
	 * earlier ones.
	 */
	protected boolean internalDoTask(E task) throws JMSException, JAXBException, BGException {
		try {
			doTask(task);
			((ServerContext) context).commit();
			return true;
		} catch (BGException ex) {
			logger.error(ex.getMessage(), ex);
		}
		return false;
	}
	
	protected abstract boolean runWorker() throws BGException;

	/**
	 * Выполнить задачу.
	 *
	 * @param data полученная задача.
	 * @throws BGException
	 */
	public abstract Object doTask(E data) throws BGException;
	
	/**
	 * Дает указание на завершение работы данного слушателя.
	 */
	public void shutdown() throws BGException {
		this.working = false;
	}
}
