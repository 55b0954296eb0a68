/*
 * Starts the billing scheduler and, on its own thread, launches periodic tasks read from the
 * database. The constructor sets things up in a fixed order: the shared Setup, the process manager
 * on the given port, the user map and plugins, event processors, clearing of periodic run marks,
 * alarms, the thread pool, and only then the thread, because run() uses the pool. run() and
 * reloadTasks() share the tasks map, and each access locks on it. reloadTasks() is called by the
 * daily check and by a ScheduledTaskReloadEvent listener. The status field, set from outside
 * through setStatus, steers the loop, and STATUS_FINISHED ends the process.
 */
package seltevo.billing.server;

import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;
import seltevo.billing.server.tariff.TariffTreesCache;
import seltevo.billing.server.task.TEProcessManager;
import seltevo.billing.server.task.TESocketManager;
import seltevo.billing.server.task.TaskRunProcessor;
import seltevo.billing.server.task.bean.RunTaskDataManager;

import java.sql.Connection;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.server.errorlog.DatabaseCheckTask;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ScheduledTaskReloadEvent;
import ru.seltevo.bgbilling.kernel.event.processors.CommonKernelEventProcessor;
import ru.seltevo.bgbilling.kernel.event.processors.ScriptEventProcessor;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.task.server.bean.TaskData;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.logging.LoggingPrintStream;
import ru.seltevo.common.logging.NestedContext;

/**
 * Планировщик: раз в минуту запускает периодические задачи в пуле потоков.
 */
public class TaskExecuter extends Thread
{
    private static final Logger log = Logger.getLogger(TaskExecuter.class);

    /**
     * Постоянные для указания статуса планировщика задач
     */
    public static int STATUS_WORK = 0;

    public static int STATUS_SUSPENDED = 1;

    public static int STATUS_FINISHED = 2;

    /**
     * Time of the last task scan. It is null until the first pass, which forces both a reload and
     * a scan. After that it is compared field by field with the current time to detect a new day
     * or a new minute.
     */
    private Calendar last_start_date = null;

    private final Setup setup;

    /**
     * Задание на выполнение
     */
    private Map<Integer, TaskData> tasks = new HashMap<Integer, TaskData>();

    /**
     * Состояние
     */
    private int status = STATUS_WORK;

    /**
     * Process start time, used only for the uptime line in getStatusString.
     */
    private Date startTime = new Date();

    /**
     * Ключ конфигурационной переменной, определяющей количество потоков пуле выполнения периодических задач планировщика
     */
    private static final String THREAD_COUNT_KEY = "scheduler.periodic.thread.count";

    /**
     * Fixed-size pool: core and maximum size both come from THREAD_COUNT_KEY, and the queue is
     * unbounded, so run() checks the active count itself rather than relying on rejection.
     */
    private ThreadPoolExecutor pool;

    private TaskRunProcessor proccesor = null;

    /**
     * Простой конструктор.
     */
    public TaskExecuter(int port) throws BGException
    {
        LoggingPrintStream.assignToOutput();

        setup = new Setup("data.data");
        // Stored as the shared Setup instance before any other component of the scheduler is
        // created.
        Setup.setSetup(setup);

        System.setProperty("java.protocol.handler.pkgs", "seltevo.billing.common.protocol");

        new TEProcessManager(this, port);
        if(log.isInfoEnabled())
            log.info("Start TaskExecuter");

        // init() does not stop construction: an error there is only printed and the constructor
        // carries on.
        init();

        {
            new ScriptEventProcessor(setup).start();
            new CommonKernelEventProcessor(setup);
        }

        proccesor = new TaskRunProcessor(setup);

        // Clears the current-periodic marks in the database once at startup, before the thread can
        // launch any task.
        clearCurrentPeriodic();

        AlarmSender.initSender(setup);
        AlarmSender.registerAlarmTask(new DatabaseCheckTask());

        // проверим правильность установленной java
        try
        {
            // A failed Java check does not stop startup; it only raises the "bad.java" alarm.
            Utils.checkJava();
        }
        catch (BGException e)
        {
            AlarmSender.sendAlarm(new AlarmErrorMessage("bad.java", "Планировщик: неправильная Java", e.getMessage()), System.currentTimeMillis());
        }

        // The pool gets 5 threads when the key is absent.
        int schedulerThreadCount = setup.getInt(THREAD_COUNT_KEY, 5);
        // задаем максимальное количество потоков
        pool = new ThreadPoolExecutor(
                schedulerThreadCount, // минимальное количество потоков, которое должно быть постоянно в пуле
                schedulerThreadCount, // максимальное количество потоков, которое может создаваться пулом
                0L, // времени в течение которого поток, созданный сверх количества corePoolSize, будет оставаться в режиме ожидания
                TimeUnit.MILLISECONDS, // единица измерения времени из предыдущего параметра
                new LinkedBlockingQueue<Runnable>());

        // Any non-zero scheduler.only.run keeps the scan thread from starting, so no periodic task
        // is ever launched. The thread is started only after the pool exists, because its first
        // pass calls pool methods.
        if(setup.getInt("scheduler.only.run", 0) == 0)
            this.start();

        // установим слушатели событий ядра
        try
        {
            // The listener lets a reload request replace the task list at any moment, including
            // mid-day. A failure to register it is only logged.
            EventProcessor.getInstance().addListener(new EventListener<ScheduledTaskReloadEvent>()
            {
                @Override
                public void notify(ScheduledTaskReloadEvent e, EventListenerContext ctx)
                {
                    reloadTasks();
                }
            }, ScheduledTaskReloadEvent.class);
        }
        catch(BGException e)
        {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Loads the user map and initialises plugins on one pooled connection. On any exception the
     * stack trace is printed and the rest is skipped, while finally still returns the connection.
     */
    private void init()
    {
        Connection con = setup.getDBConnectionFromPool();
        try
        {
            UserMap.initUserMap(con);
            BGPluginManagerServer.getManager_2().init(con);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return;
        }
        finally
        {
            ServerUtils.closeConnection(con);
        }
    }

    public void run()
    {
        // The loop has no exit condition of its own; only finishTE, reached through
        // STATUS_FINISHED, ends it by exiting the JVM.
        while(true)
            try
            {
                if(status == STATUS_FINISHED)
                {
                    finishTE();
                }
                if(status == STATUS_WORK)
                {
                    Calendar now = new GregorianCalendar();

                    // в начале нового дня перечитываем задачи, т.к. изменение расписания разумнее не отслеживать,
                    // а просто запланировать полностью
                    if(last_start_date == null || now.get(Calendar.DAY_OF_YEAR) != last_start_date.get(Calendar.DAY_OF_YEAR))
                    {
                        // The check compares DAY_OF_YEAR, so crossing from day 365 to day 1 at the
                        // new year also triggers the reload.
                        reloadTasks();
                    }

                    // ищем задачи для обработки один раз в минуту,
                    // последующие проверки не делаются пока минута не сменится
                    if(last_start_date == null || now.get(Calendar.MINUTE) != last_start_date.get(Calendar.MINUTE))
                    {
                        log.debug("Looking tasks");

                        // Holding the lock on tasks for the whole scan keeps reloadTasks from
                        // clearing the map while it is being iterated.
                        synchronized(tasks)
                        {
                        for(Integer key: tasks.keySet())
                            try
                            {
                                TaskData td = tasks.get(key);

                                // смотрим, нужно ли запускать задачу сейчас
                                if(td.canWork(now))
                                {
                                    // With every thread busy, the unbounded queue would accept the
                                    // task and delay it; instead the task is skipped. Example:
                                    // with 5 threads all still running tasks from earlier minutes,
                                    // a task due now is not launched and is tried again only when
                                    // canWork next accepts it.
                                    if(pool.getActiveCount() == pool.getMaximumPoolSize())
                                    {
                                        String alarmKey = "scheduler.periodic.task.run.skip";
                                        long alarmTime = System.currentTimeMillis();

                                        // The warning and the alarm go out only when
                                        // AlarmSender.needAlarmSend allows it for this key, given
                                        // a 30000 ms interval.
                                        if(AlarmSender.needAlarmSend(alarmKey, alarmTime, 30000L))
                                        {
                                            String message = "В рамках отведенного переменной " + THREAD_COUNT_KEY + " максимального числа одновременно запущенных потоков (" + pool.getMaximumPoolSize() + ") " + "планировщик не смог запустить периодическую задачу с кодом #" + td.getId()
                                                    + "." + "\nНеобходимо выяснить причину медленного завершения периодических задач, запущенных ранее.";

                                            // выведем предупреждение в лог
                                            log.warn("task #" + td.getId() + " was skipped! for details see alarms.");
                                            // ...и отправим оповещение
                                            AlarmSender.sendAlarm(new AlarmErrorMessage(alarmKey, "Не удалось запустить периодическую задачу", message), alarmTime);
                                        }

                                        // Moves on to the next task; a skipped task is not queued
                                        // anywhere.
                                        continue;
                                    }

                                    // initTask receives the scan time and the setup before
                                    // getTask's result is handed to the pool.
                                    td.initTask(now, setup);

                                    log.info("Starting periodic task #" + td.getId() + ": " + td.getClassName());

                                    pool.execute(td.getTask());
                                }
                            }
                            catch(Exception e)
                            {
                                // An error in one task is logged and the scan goes on with the
                                // remaining tasks.
                                log.error(e.getMessage(), e);
                            }
                        }

                        // Recorded after the scan whether tasks were launched, skipped or failed,
                        // so this minute is not scanned again.
                        last_start_date = now;
                    }
                }

                // Polling every 5 seconds means a new minute is noticed within about 5 seconds. Of
                // the roughly 12 passes per minute, only the first after the change scans.
                sleep(5000);
            }
            catch(Exception ex)
            {
                // Any exception from the loop body, including an interrupt during sleep, is
                // printed and the loop continues.
                ex.printStackTrace();
            }
    }

    /**
     * переформирует очередь заданий
     */
    public void reloadTasks()
    {
        // Clearing and refilling happen under one lock, so the scan never sees a partly loaded
        // map. If loading throws, the map keeps only the tasks put before the failure, possibly
        // none, until the next reload.
        log.info("TaskExecuter => reloadTasks()");
        Connection con = setup.getDBConnectionFromPool();
        try
        {
            synchronized(tasks)
            {
                tasks.clear();
                for(TaskData td: new RunTaskDataManager(con).getTaskDataForReload())
                {
                    Integer task_id = td.getId();
                    tasks.put(task_id, td);
                    log.info("Task #" + task_id + ": " + td.getClassName());
                }
            }
        }
        catch(Exception ex)
        {
            log.error("error reload tasks", ex);
        }
        finally
        {
            ServerUtils.closeConnection(con);
        }
    }

    private void clearCurrentPeriodic()
    {
        // Runs once from the constructor. Errors are only logged, and startup continues.
        Connection con = setup.getDBConnectionFromPool();
        try
        {
            new RunTaskDataManager(con).clearCurrentPeriodic();
        }
        catch(Exception ex)
        {
            log.error("error clear current periodic", ex);
        }
        finally
        {
            ServerUtils.closeConnection(con);
        }
    }

    /**
     * завершение работы планировщика
     */
    private void finishTE()
    {
        log.info("Finishing TaskExecuter");
        // System.exit ends the whole JVM without waiting for tasks still running in the pool.
        System.exit(0);
    }

    /**
     * получить статус планировщика
     */
    public int getStatus()
    {
        return status;
    }

    /**
     * установить статус планировщика
     */
    public void setStatus(int value)
    {
        // The new value takes effect on the loop's next pass, within about 5 seconds. There is no
        // range check, so any value other than 0 or 2 leaves the loop only sleeping.
        status = value;
        log.info("TaskExecuter => setStatus() : " + status);
    }

    /**
     * получить статус в виде строки
     */
    public String getStatusString()
    {

        StringBuffer result = new StringBuffer(50);
        // Status 0 prints " working" and 1 prints " suspend". Anything else, including
        // STATUS_FINISHED, prints " undef".
        result.append("TaskExecuter").append(status == STATUS_WORK ? " working" : status == STATUS_SUSPENDED ? " suspend" : " undef").append("\n");

        result.append(ServerUtils.uptimeStatus(startTime)).append("\n");

        result.append(Utils.memoryStatus()).append("\n");
        result.append("Trees in cache: " + TariffTreesCache.getCache().getCacheStatus()).append("\n");
        // Both counts come from the pool, so they cover only tasks actually launched by run(), not
        // skipped ones.
        result.append("Periodic tasks executed: ").append(pool.getCompletedTaskCount()).append("; ").append("active: ").append(pool.getActiveCount()).append("\n");
        if(proccesor != null)
        {
            result.append(proccesor.getStatusString());
        }
        result.append(setup.getPoolStatus()).append("\n");

        return result.toString();
    }

    public String getPoolStackTrace()
    {
        return setup.getPoolStackTrace();
    }

    public void setDebug(boolean value)
    {
        // Switches only this class's logger, between DEBUG and INFO.
        log.setLevel(value ? Level.DEBUG : Level.INFO);
    }

    /**
     * Главный метод запуска сервиса
     */
    public static void main(String[] args)
    {
        // The "scheduler" nested logging context is pushed before TESocketManager receives the
        // arguments.
        NestedContext.push("scheduler");
        new TESocketManager(args);
    }

    /**
     * метод останова планировщика
     */
    public static void exit()
    {
        // Stopping goes through the same entry point as starting, with the single argument
        // "-estop", and TESocketManager handles it.
        String[] params = new String[]
            {
                "-estop"
            };
        main(params);
    }

}
