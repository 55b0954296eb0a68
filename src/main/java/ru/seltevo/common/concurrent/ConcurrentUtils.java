package ru.seltevo.common.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Вспомогательный класс со статическими методами для реализации различных
 * функций.
 */
public class ConcurrentUtils {

	/**
	 * Ожидает выполнения переданных {@link Future}.
	 * 
	 * @param futures
	 *            список {@link Future}-заданий, выполнения которых ожидаем.
	 * @return <code>true</code> если все задания завершены, иначе -
	 *         <code>false</code>.
	 * @throws InterruptedException
	 */
	public static boolean awaitFutures(List<? extends Future<?>> futures,
			long timeout, TimeUnit unit) throws InterruptedException {
		if ((futures == null) || (unit == null)) {
			throw new NullPointerException();
		}
		// One time budget is shared by all futures, not given to each. With a 10 s timeout, if the
		// first future takes 4 s, the rest get 6 s in total.
		long nanos = unit.toNanos(timeout);
		boolean done = false;
		try {
			long lastTime = System.nanoTime();
			for (Future<?> f : futures) {
				if (!f.isDone()) {
					// The budget was used up before this unfinished future was reached.
					if (nanos <= 0L) {
						return done;
					}
					try {
						// A cancelled or failed future counts as finished; only completion matters
						// here.
						f.get(nanos, TimeUnit.NANOSECONDS);
                    } catch (CancellationException e) {
                    } catch (ExecutionException e) {
					} catch (TimeoutException toe) {
						return done;
					}
					long now = System.nanoTime();
					nanos -= now - lastTime;
					lastTime = now;
				}
			}
			done = true;
			return done;
		} finally {
			// Reached on timeout or interruption. Every future is then cancelled with interrupt;
			// for futures already done, cancel has no effect.
			if (!done) {
				for (Future<?> f : futures) {
					f.cancel(true);
				}
			}
		}
	}

	/**
	 * Ожидает выполнения переданных {@link Future}.
	 * 
	 * @param futures
	 *            список {@link Future}-заданий, выполнения которых ожидаем.
	 * @return <code>true</code> если все задания завершены, иначе -
	 *         <code>false</code>.
	 * @throws InterruptedException
	 */
	public static boolean awaitFutures(List<? extends Future<?>> futures)
			throws InterruptedException {
		if (futures == null) {
			throw new NullPointerException();
		}
		boolean done = false;
		try {
			for (Future<?> f : futures) {
				if (!f.isDone()) {
					try {
						f.get();
                    } catch (CancellationException e) {
                    } catch (ExecutionException e) {
					}
				}
			}
			done = true;
			return done;
		} finally {
			// Only an interruption while waiting leads here.
			if (!done) {
				for (Future<?> f : futures) {
					f.cancel(true);
				}
			}
		}
	}

	/**
	 * Аналог {@link ExecutorService#invokeAll(java.util.Collection)},
	 * <ul>
	 * <li>использует пул потоков фиксированного размера
	 * <li>ожидает выполнения всех заданий
	 * <li>после завершения всех заданий, пул останавливается
	 * </ul>
	 */
	public static boolean invokeAll(List<? extends Runnable> tasks,
			int threadCount) throws InterruptedException {
		// threadCount must be positive, or newFixedThreadPool throws. The pool is shut down once
		// waiting for the tasks ends.
		List<Future<?>> futures = new ArrayList<Future<?>>(tasks.size());
		ExecutorService executorService = Executors
				.newFixedThreadPool(threadCount);
		for (Runnable runnable : tasks) {
			futures.add(executorService.submit(runnable));
		}
		try {
			return awaitFutures(futures);
		} finally {
			executorService.shutdown();
		}
	}
}
