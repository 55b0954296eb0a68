/*
 * Runs a worker loop that takes tasks from three sources in priority order: the superclass's
 * pollFirstTask, a bounded internal deque used to requeue work, and the JMS consumer. Each task
 * goes to doTask. A Future result is parked in taskEntryList and awaited in batches, while other
 * results go straight to taskDone. On failure the pending tasks and the current task are pushed to
 * the front of the internal deque so a later doTasks call retries them. taskEntryList exists only
 * during doTasks, so tasks must be processed inside that call.
 */
package ru.seltevo.bgbilling.kernel.event;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Обработчик событий в отдельном потоке.
 *
 * @param <E> события обрабатываемые
 */
public abstract class AsyncEventWorker<E extends Event> extends EventWorker {
    private static final Logger logger = Logger.getLogger(EventWorker.class);

    /**
     * Holds at most 1,000,000 requeued or injected tasks; putFirst and putLast block while it is
     * full.
     */
    private final LinkedBlockingDeque<Object> internalDeque = new LinkedBlockingDeque<Object>(1000000);

    /**
     * Таймаут для ожидания следующей задачи.
     */
    protected long waitNextTask = 5000;
    /**
     * Размер пакута задач - после обработки определенного количества задач будет выполнено ожидание завершения всех Future
     * в течении <code>batchWait</code> милисекунд.
     */
    protected int batchSize = 20;
    /**
     * Пауза в милисекундах между пакетами задач (см.
     * <code>batchSize</code>).
     */
    protected long batchPause = 0;

    /**
     * True for the class-based constructor; for the destination constructor it is the inverse of
     * autoAcknowledge.
     */
    protected final boolean needAcknowledge;

    /**
     * Количество обработанных задач в текущем вызове doTasks.
     */
    private int count;

    private List<FutureTaskEntry> taskEntryList;

    public AsyncEventWorker(EventProcessor ep, Class<? extends Event> clazz,  int moduleId, int pluginId, String query) throws BGException {
        super(ep, clazz, moduleId, pluginId, query);
        this.needAcknowledge = true;
    }

    public AsyncEventWorker(EventProcessor ep, String destination, int moduleId, int pluginId, String query, boolean autoAcknowledge, Class<?>... clazz) throws BGException {
        super(ep, destination, moduleId, pluginId, query, autoAcknowledge, clazz);
        this.needAcknowledge = !autoAcknowledge;
    }

    @Override
    protected Object poll(long timeout) throws BGException {
        Object result = pollFirstTask();
        if (result != null) {
            return result;
        }
        result = internalDeque.poll();
        if (result != null) {
            return result;
        }
        // Only this step waits: when both in-memory sources are empty it blocks up to timeout
        // milliseconds and returns null when nothing arrives.
        try {
            return consumer.mc.receive(timeout);
        } catch (JMSException ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Помещение задачи в начало очереди на выполнение.
     */
    protected void putFirst(Object task) throws InterruptedException {
        internalDeque.putFirst(task);
    }

    /**
     * Помещение задачи в конец очереди на выполнение.
     */
    protected void putLast(Object task) throws InterruptedException {
        internalDeque.putLast(task);
    }

    /**
     * Incremented before each task and reset to 0 only after the task succeeds, so after failures
     * it counts consecutive failed attempts across doTasks calls.
     */
    protected long errorCount = 0;
    /**
     * ID of the last Event processed from the internal deque; the next JMS message with the same
     * ID is acknowledged and skipped.
     */
    private String lastProcessedMessageID;
    
    /**
     * Returns true when the loop ends because no task arrived within waitNextTask milliseconds and
     * all pending futures then finished within batchWait. Returns false when a task fails, a wait
     * times out or the thread is interrupted; exceptions are logged, not rethrown.
     */
    public boolean doTasks() throws BGException {
        try {
            taskEntryList = new ArrayList<FutureTaskEntry>();
            count = 0;
            Object task;
            while ((task = poll(waitNextTask)) != null) {
                errorCount++;
                if (!internalDoTask(task)) {
                    return false;
                }
                errorCount = 0;
            }

            if (taskEntryList.size() > 0) {
                if (logger.isDebugEnabled()) {
                    logger.debug(new StringBuilder("Waiting ").append(batchWait).append(" millis for last future results will done...").toString());
                }

                long nanos = awaitResult(taskEntryList, batchWait, TimeUnit.MILLISECONDS);

                // By now awaitResult has cancelled the unfinished futures and left only those in
                // the list, so exactly those tasks are requeued before the timeout is raised and
                // then logged by the generic handler below.
                if (nanos < 0) {
                    for (FutureTaskEntry entry : taskEntryList) {
                        putFirst(entry.task);
                    }
                    throw new BGException(new TimeoutException("Timeout waiting for future results will done. Possible answer not recieved."));
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.error(e.getMessage(), e);
            // offerFirst does not block, so a task is dropped when the deque is full instead of
            // waiting while interrupted.
            for (FutureTaskEntry entry : taskEntryList) {
                internalDeque.offerFirst(entry.task);
            }
            return false;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return false;
        } finally {
            taskEntryList = null;
            count = 0;
        }
        return true;
    }

    /**
     * A Message goes to the consumer, which parses it, notifies this worker, commits and
     * acknowledges. Other objects are processed here and committed directly. Returns false only
     * when the consumer reports failure; exceptions propagate to doTasks.
     */
    protected boolean internalDoTask(Object task) throws JMSException, JAXBException, BGException {
        if (task instanceof Message) {
            Message message = (Message) task;
            // The ID is cleared after one match, so only the first message that carries it is
            // skipped.
            if (lastProcessedMessageID != null && lastProcessedMessageID.equals(message.getJMSMessageID())) {
                logger.info("Skip message as already processed");
                if (needAcknowledge) {
                    message.acknowledge();
                }
                lastProcessedMessageID = null;
                return true;
            }
            
            if (!consumer.onMessage0((Message) task, context, this)) {
                return false;
            }
        } else {
            internalDoTaskImpl(task);
            if (task instanceof Event) {
                Event e = (Event) task;
                lastProcessedMessageID = e.messageID;
            }
            context.commit();
        }
        return true;
    }

    /**
     * Called by the consumer from within internalDoTask, which is why taskEntryList is already set
     * when internalDoTaskImpl runs.
     */
    @Override
    public void notify(Event task, EventListenerContext ctx) throws BGException {
        internalDoTaskImpl(task);
    }

    private void internalDoTaskImpl(Object task) throws BGException {
        boolean inDoTask = true;
        try {
            // inDoTask tells processDoTaskException whether the failure came from doTask itself or
            // from the batch wait that follows it.
            Object result = doTask(task);
            inDoTask = false;
            count++;
            // doTask may return an array whose slot 0 holds the real result. Slot 0 is overwritten
            // with the task, and the whole array then stands for the task in taskDone and in the
            // pending list.
            if (result instanceof Object[]) {
                Object[] array = (Object[]) result;
                result = array[0];
                array[0] = task;
                if (result instanceof Future) {
                    taskEntryList.add(new FutureTaskEntry(array, (Future<?>) result));
                } else {
                    taskDone(array, result);
                }
            } else {
                if (result instanceof Future) {
                    taskEntryList.add(new FutureTaskEntry(task, (Future<?>) result));
                } else {
                    taskDone(task, result);
                }
            }
            // With batchSize <= 0 the worker waits only once more than 20 futures are pending.
            // Otherwise count has already been incremented, so with batchSize 20 the check fires
            // when count is 19, 39, 59 and so on. Each time it waits for the pending futures and
            // then sleeps batchPause milliseconds.
            if (batchSize <= 0) {
                if (taskEntryList.size() > 20) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(new StringBuilder("Waiting ").append(batchWait).append(" millis for future results will done...").toString());
                    }
                    if (awaitResult(taskEntryList, batchWait, TimeUnit.MILLISECONDS) < 0) {
                        printTimeoutError(taskEntryList);
                        throw new BGException(new TimeoutException("Timeout waiting task done (or answer)"));
                    }
                }
            } else if ((count + 1) % batchSize == 0) {
                if (taskEntryList.size() > 0) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(new StringBuilder("Waiting ").append(batchWait).append(" millis for future results will done...").toString());
                    }
                    if (awaitResult(taskEntryList, batchWait, TimeUnit.MILLISECONDS) < 0) {
                        printTimeoutError(taskEntryList);
                        throw new BGException(new TimeoutException("Timeout waiting task done (or answer)"));
                    }
                }
                if (batchPause > 0) {
                    Thread.sleep(batchPause);
                }
            }
        } catch (BGException ex) {
            processDoTaskException(task, inDoTask, true, ex, true);
        } catch (InterruptedException ex) {
            logger.error(ex.getMessage(), ex);
            Thread.currentThread().interrupt();
            processDoTaskException(task, inDoTask, true, new BGException(ex), true);
        }
    }

    /**
     * Pushes each pending future's task to the front of the deque, then the current task unless it
     * was already among them. With putFirstIfInDoTask false, the current task is requeued only
     * when the failure happened after doTask returned. Because every putFirst goes to the head,
     * the pending tasks end up in reverse list order, ahead of anything queued earlier. An
     * interruption while requeuing is logged and the interrupt status is cleared. ex is rethrown
     * only when throwException is true.
     */
    protected void processDoTaskException(Object task, boolean inDoTask, boolean putFirstIfInDoTask, BGException ex, boolean throwException) throws BGException {
        try {
            boolean inTaskEntryList = false;
            for (FutureTaskEntry entry : taskEntryList) {
                if (entry.task == task) {
                    inTaskEntryList = true;
                }
                putFirst(entry.task);
            }
            // the task itself is requeued unless the loop above already did it
            if (!inTaskEntryList && (putFirstIfInDoTask || !inDoTask)) {
                putFirst(task);
            }
        
        } catch (InterruptedException iex) {
            logger.error(iex.getMessage(), iex);
            Thread.interrupted();
        }

        if (throwException) {
            throw ex;
        }
    }

    /**
     * Logs each unfinished future's task, using slot 0 so that an array task shows the original
     * task.
     */
    private void printTimeoutError(List<FutureTaskEntry> taskEntryList) {
        for (FutureTaskEntry entry : taskEntryList) {
            Future<?> f = entry.result;
            if (!f.isDone()) {
                if (entry.task instanceof Object[]) {
                    logger.error(new StringBuilder("Timeout waiting task done (or answer): ").append(((Object[]) entry.task)[0]).toString());
                } else {
                    logger.error(new StringBuilder("Timeout waiting task done (or answer): ").append(entry.task).toString());
                }
            }
        }
    }

    /**
     * Receives the task, or the array whose slot 0 is the task, together with the result: the
     * direct doTask result, the Future's value, or false when the Future failed or was cancelled.
     */
    protected abstract void taskDone(Object task, Object result) throws BGException;

    class FutureTaskEntry {

        final Object task;
        final Future<?> result;

        public FutureTaskEntry(Object task, Future<?> result) {
            this.task = task;
            this.result = result;
        }
    }

    /**
     * Waits on the futures in list order with one shared nanosecond budget, removing each finished
     * entry and passing it to taskDone. Returns the unused budget, or -1 on timeout. For example,
     * with 5000 ms and a first future that takes 3 s, the second can wait at most about 2 s. An
     * empty list returns 0 at once.
     */
    private long awaitResult(List<FutureTaskEntry> taskEntryList, long timeout, TimeUnit unit) throws InterruptedException, BGException {
        if (taskEntryList.size() == 0) {
            return 0;
        }

        long nanos = unit.toNanos(timeout);
        boolean done = false;

        try {
            long now;
            long lastTime = System.nanoTime();
            for (Iterator<FutureTaskEntry> iter = taskEntryList.iterator(); iter.hasNext();) {
                FutureTaskEntry entry = iter.next();
                Future<?> f = entry.result;
                Object result = false;
                if (!f.isDone()) {
                    if (nanos <= 0) {
                        return -1;
                    }
                    try {
                        result = f.get(nanos, TimeUnit.NANOSECONDS);
                    } catch (CancellationException e) {
                    } catch (ExecutionException ex) {
                        logger.error(ex.getMessage(), ex);
                    } catch (TimeoutException toe) {
                        return -1;
                    }
                    now = System.nanoTime();
                    nanos -= now - lastTime;
                    lastTime = now;
                } else {
                    try {
                        result = f.get();
                     } catch (ExecutionException ex) {
                        logger.error(ex.getMessage(), ex);
                    }
                }
                logger.info("Future is done");
                iter.remove();
                taskDone(entry.task, result);
            }

            done = true;
            return Math.max(nanos, 0);
        } finally {
            // On timeout, futures that finished in the meantime are still passed to taskDone and
            // removed. The rest are cancelled with interruption and stay in the list for the
            // caller to requeue.
            if (!done) {
                logger.info("Timeout waiting futures");
                for (Iterator<FutureTaskEntry> iter = taskEntryList.iterator(); iter.hasNext();) {
                    FutureTaskEntry entry = iter.next();
                    Future<?> f = entry.result;
                    if (f.isDone()) {
                        Object result = false;
                        try {
                            result = f.get();
                        } catch (ExecutionException ex) {
                            logger.error(ex.getMessage(), ex);
                        }
                        iter.remove();
                        taskDone(entry.task, result);
                    } else {
                        f.cancel(true);
                    }
                }
            }
        }
    }

}
