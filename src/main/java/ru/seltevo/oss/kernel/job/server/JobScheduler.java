package ru.seltevo.oss.kernel.job.server;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.worker.ThreadContextFactory;
import ru.seltevo.common.worker.WorkerThreadFactory;

/**
 * Исполнение и планирование одноразовых и периодических задач.
 * 
 * Задачи поддерживают интерфейсы: <br>
 * - java.util.concurrent.Callable <br>
 * - java.lang.Runnable <br>
 */
public class JobScheduler implements Runnable, ThreadContextFactory<JobContext> {

	private static final Logger logger = Logger.getLogger(JobScheduler.class);

	private final Setup setup;

	private final int moduleId;

	private final JobStore jobStore;
	final ScheduledExecutorService scheduledExecutorService;

	JobScheduler(Setup setup, String sourceId, int moduleId, int threadNumber) {
		this.setup = setup;
		this.moduleId = moduleId;

		// One pool runs both the jobs and the periodic store reload; its threads get a JobContext
		// from newThreadContext.
		this.scheduledExecutorService =
				Executors
						.newScheduledThreadPool(threadNumber,
								new WorkerThreadFactory("job-" + sourceId, "jobExecutor", this));

		this.jobStore = new JobStore(setup, this, sourceId, moduleId);
		// Jobs are loaded once up front, so the first scheduled reload comes one full period
		// later.
		this.jobStore.load();

		long period = storeReloadPeriodMillis();
		// Fixed delay rather than fixed rate: a slow load pushes the next one back instead of
		// overlapping it.
		this.scheduledExecutorService.scheduleWithFixedDelay(this, period, period,
				TimeUnit.MILLISECONDS);

	}

	/**
	 * Возвращает период в миллисекундах, с которым необходимо загружать новый
	 * список заданий
	 * 
	 * @return период в миллисекундах
	 */
	long storeReloadPeriodMillis() {
		return TimeUnit.HOURS.toMillis(1);
	}

	static class Key {
		final String name;
		final int moduleId;

		public Key(String name, int moduleId) {
			this.name = name;
			this.moduleId = moduleId;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + moduleId;
			// name must not be null; both hashCode and equals dereference it.
			result = prime * result + name.hashCode();
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			Key other = (Key) obj;
			if (moduleId != other.moduleId)
				return false;
			if (!name.equals(other.name))
				return false;
			return true;
		}

	}

	/**
	 * One scheduler per (sourceId, moduleId) pair, guarded by the class lock that init holds.
	 */
	private static final Map<Key, JobScheduler> JOB_EXECUTOR_MAP = new HashMap<>();

	public static synchronized JobScheduler init(String sourceId, int moduleId, int threadNumber) {
		Key key = new Key(sourceId, moduleId);

		JobScheduler scheduledExecutor = JOB_EXECUTOR_MAP.get(key);
		// Later calls return the existing scheduler and ignore their threadNumber.
		if (scheduledExecutor != null) {
			return scheduledExecutor;
		}

		Setup setup = Setup.getSetup();
		scheduledExecutor = new JobScheduler(setup, sourceId, moduleId, threadNumber);
		JOB_EXECUTOR_MAP.put(key, scheduledExecutor);
		return scheduledExecutor;
	}

	public static JobScheduler getInstance(String sourceId, int moduleId) {
		// Uses 24 threads only if this is the first call for the key.
		return init(sourceId, moduleId, 24);
	}

	@Override
	public void run() {
		try {
			this.jobStore.load();
		} catch (Throwable t) {
			// Failures are logged and swallowed, because an exception escaping here would stop
			// scheduleWithFixedDelay from running the reload again.
			logger.error(t.getMessage(), t);
		}
	}

	final Future<?> schedule(Runnable worker, long delay) {
		return scheduledExecutorService.schedule(worker, delay, TimeUnit.MILLISECONDS);
	}

	/**
	 * Добавление задания на однократное выполнение.
	 * 
	 * @param jobClass
	 * @param jobParams
	 * @param timeTo время запуска задания
	 * @return идентификатор задания
	 * @throws BGException
	 */
	public long schedule(Class<?> jobClass, ParameterMap jobParams, Date timeTo)
			throws BGException {
		// The date is passed on as epoch milliseconds, so a null timeTo throws
		// NullPointerException here.
		return jobStore.schedule(jobClass, jobParams, timeTo.getTime());
	}

	/**
	 * Добавление периодически выполняемого задания.
	 * 
	 * @param jobClass
	 * @param jobParams переменные окружения
	 * @param year год запуска, как *, так и диапазон.
	 * @param month месяц запуска, как *, так и диапазон.
	 * @param dayOfMonth день месяца запуска, как *, так и диапазон.
	 * @param dayOfWeek день недели запуска, как *, так и диапазон.
	 * @param hour час запуска, как *, так и диапазон.
	 * @param minute минута запуска, как *, так и диапазон.
	 * @param second секунда запуска, как *, так и диапазон.
	 * @return идентификатор задания
	 * @throws BGException
	 */
	public long schedule(Class<?> jobClass, ParameterMap jobParams, String year, String month,
			String dayOfMonth, String dayOfWeek, String hour, String minute, String second)
			throws BGException {

		return this.jobStore.schedule(jobClass, jobParams, year, month, dayOfMonth, dayOfWeek, hour,
				minute, second);
	}

	@Override
	public JobContext newThreadContext() {
		return new JobContext(setup, moduleId);
	}

	private static AtomicLong count = new AtomicLong();

	public static class MyJob implements Callable<Object> {

		@Override
		public Object call() throws Exception {
			// count starts at the number of scheduled jobs, and every tenth remaining value is
			// logged.
			long cnt = count.decrementAndGet();
			if (cnt % 10 == 0) {
				logger.debug(cnt);
			}
			return "Hello";
		}

	}

	public static void main(String args[]) throws BGException {
		Setup setup = new Setup("data.data");
		Setup.setSetup(setup);

		final JobScheduler jobExecutor = JobScheduler.getInstance("tariff_option", 0);

		// 8 threads each schedule 20000 / 8 = 2500 one-shot jobs, all due 30 seconds from now.
		int cc = 20_000;
		int c = 8;
		count.set(cc);
		Calendar c1 = new GregorianCalendar();
		c1.add(Calendar.SECOND, 30);
		final Date time = c1.getTime();
		Runnable r = new Runnable() {

			@Override
			public void run() {
				try {
					for (int i = 0; i < cc / c; i++) {
						jobExecutor.schedule(MyJob.class, null, time);
					}
					System.out.println("OK");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};

		for (int i = 0; i < c; i++) {
			new Thread(r).start();
		}

		System.out.println(123);

	}
}
