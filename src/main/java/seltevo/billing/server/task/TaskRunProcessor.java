/*
 * Polls the scheduled_task_run queue through RunTaskDataManager and hands each task it returns to
 * a fixed-size thread pool. The constructor sizes the pool from setup, deletes rows already marked
 * executed, then starts this thread. The thread's loop never exits.
 */
package seltevo.billing.server.task;

import seltevo.billing.server.task.bean.RunTask;
import seltevo.billing.server.task.bean.RunTaskDataManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Внеочередное выполнение задач
 * <p/>
 * Задачи выбираются из очереди, если есть в очереди, то выполняются,
 * задачи в очередь добавляются через таблицу SCHEDULED_TASK_RUN
 */
public class TaskRunProcessor extends Thread {

    private final static Logger log = Logger.getLogger(TaskRunProcessor.class);
    
    private Setup setup;
    private final static String THREAD_COUNT_KEY = "scheduler.nonperiodic.thread.count";
    private ThreadPoolExecutor pool;

    public TaskRunProcessor(Setup setup) {
        this.setup = setup;
        // Core and maximum pool size are equal and the queue is unbounded. At most this many tasks
        // (5 by default) run at once, and the rest wait in the queue.
        int schedulerThreadCount = setup.getInt(THREAD_COUNT_KEY, 5);
        this.pool = new ThreadPoolExecutor(
                schedulerThreadCount,
                schedulerThreadCount,
                0,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
        // Runs before start, so the poll loop begins with no rows marked executed=1.
        clearExecutingHardTasks();

        start();
    }

    @Override
    public void run() {
        while (true) {
        	Connection con = setup.getDBConnectionFromPool();
        	RunTaskDataManager rtm = new RunTaskDataManager(con);
            RunTask task = null;
            try {
                task = rtm.getNextTask();
                if (task != null) {
                    task.init(setup);
                    log.info("Running Task: " + task);
                    pool.execute(task);
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            } finally {
                // The connection is returned before the task runs in the pool, so tasks must not
                // rely on it.
                ServerUtils.closeConnection(con);
            }

            try {
                // Sleeps five seconds only when nothing was fetched. After a fetched task, or a
                // failure in init, it polls again at once.
                if (task == null) sleep(5000);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    private void clearExecutingHardTasks() {
		Connection con = setup.getDBConnectionFromPool();
		try {
			PreparedStatement ps = con.prepareStatement("DELETE FROM scheduled_task_run WHERE executed=1");
			ps.executeUpdate();
			ps.close();
		} catch (Exception ex) {
			log.error("error clear executing hard tasks", ex);
		} finally {
			ServerUtils.closeConnection(con);
		}
	}

    public String getStatusString() {
        StringBuffer result = new StringBuffer(50);
        result.append("Urgent tasks executed: ")
                .append(pool.getCompletedTaskCount())
                .append("; ");
        // Both counts come from ThreadPoolExecutor and are approximate while tasks are running.
        result.append("active: ").append(pool.getActiveCount());
        result.append("\n");
        return result.toString();
    }
}
