package ru.seltevo.bgbilling.kernel.task.server;

import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.worker.ThreadContext;

 /**
  * Каждую задачу, которую можно исполнять из планировщика задач, нужно описать как
  * классы-наследники данного класса.
  */

public abstract class TaskBase implements Runnable
{
	protected final transient Logger log = Logger.getLogger(getClass());

	/** задача еще не начиналась */
	public static int STATUS_NOTSTARTED = 1;
	/** задача работает */
	public static int STATUS_WORKING = 1;
	/** задача выполнилась успешно */
	public static int STATUS_FINISHED = 2;
	/** задача была прервана */
	public static int STATUS_FINISHED_INTERRUPTED = 4;
	/** статус задачи */
	private int status = STATUS_NOTSTARTED;
	/** время начала работы потока */
	private Date startTime;
	/** время завершения работы */
	private Date finishTime;
	/** Время срабатывания */
	private Calendar operating_time;
	/** id задачи планировщика */
	protected int taskId;
	/** успешно-ли прошла инициализация задачи */
	private boolean initOk = true;

	protected Setup setup;
	protected Preferences taskSetup;

	protected String moduleId;

	/**
	 * Инициализирует переданными данными задачу, ничего больше с задачей не
	 * предпринимается
	 * 
	 * @param setup
	 * @param taskId
	 * @param taskSetup параметры задачи
	 */
	public void initTask(Setup setup, int taskId, String taskSetup)
	{
		this.taskId = taskId;
		this.setup = setup;
		// Task settings are one key=value per line separated by CRLF.
		this.taskSetup = new Preferences(taskSetup, "\r\n");
		// A false result from initTask makes run() only raise an alarm and log, never execute the
		// task.
		initOk = initTask();
	}

	/**
	 * Запуск задачи согласно расписанию
	 * <p>Also see Runnable.run()
	 */
	public void run()
	{
		if (initOk)
		{
			startTime = new Date();
			status = STATUS_WORKING;

			// The counter row must be raised before execution and lowered after, so the table
			// shows how many copies of this task are running.
			putMyselfIntoTable();

			int moduleId = taskSetup.getInt("mid", -1);

			// Without a thread context the task gets its own server context and connection set,
			// which is committed on success and popped afterwards; an existing context is reused
			// and only committed.
			ServerContext context = (ServerContext) ThreadContext.get();
			if (context == null)
			{
				context = new ServerContext(setup, ConnectionSet.newInstance(setup, true), moduleId, 0);
				ThreadContext parent = ThreadContext.push(context);
				try
				{
					executeTask();
					context.commit();
				}
				catch (BGException e)
				{
					log.error(e.getMessage(), e);
				}
				finally
				{
					ThreadContext.pop(context, parent);
				}
			}
			else
			{
				executeTask();
				try
				{
					context.commit();
				}
				catch (BGException e)
				{
					log.error(e.getMessage(), e);
				}
			}

			finishTime = new Date();
			log.info("Task finished time=" + (finishTime.getTime() - startTime.getTime()) + " ms.");

			removeMyselfFromTable();

			status = STATUS_FINISHED;
		}
		else
		{
			String key = "scheduler.task.init.error";
			long time = System.currentTimeMillis();
			// The alarm is throttled by a shared key, so repeated init failures of different tasks
			// do not each send an alarm.
			if (AlarmSender.needAlarmSend(key, time, 0))
			{
				StringBuilder message = new StringBuilder();
				message.append("Ошибка инициализации задачи планировщика с кодом ");
				message.append(taskId);
				message.append(".\nДетали ошибки вы можете найти в логах планировщика.\n");
				message.append("Найдите задачу с указанным кодом в таблице задач планировщика и скорректируйте ее конфигурацию.");
				AlarmSender.sendAlarm(new AlarmErrorMessage(key, "Ошибка инициализации задачи планировщика", message.toString()), time);
			}
			log.error("Task init error!");
		}
	}

	/**
	 * Это время, когда программа должна выполниться по расписанию
	 * @param working_time время срабатывания
	 */
	public void setExecutingTime(Calendar working_time)
	{
		// The calendar is cloned so later changes by the caller do not move this task's scheduled
		// time.
		this.operating_time = (Calendar) working_time.clone();
	}

	/**
	 * Запускает задачу в текущем потоке.
	 */
	public void startTask()
	{
		run();
	}

	/**
	 * Возвращает время начала работы потока
	 * <br>
	 * Когда он начал свою работу
	 * @return java.util.Date
	 */
	public Date getStartTime()
	{
		return startTime;
	}

	/**
	 * Возвращает время завершения работы
	 * <br>
	 * Когда процедура отработала и завершила итерацию.
	 * @return java.util.Date
	 */
	public Date getFinishTime()
	{
		return finishTime;
	}

	/**
	 * Возвращает время работы потока в миллисекундах
	 *  @return long
	 */
	public long getWorkingTime()
	{
		// Returns 0 until the task has both started and finished.
		return (finishTime != null && startTime != null) ? finishTime.getTime() - startTime.getTime() : 0L;
	}

	/**
	 * Возвращает статус задачи
	 *  @return int
	 */
	public int getTaskStatus()
	{
		return status;
	}

	protected Calendar getOperatingTime()
	{
		return operating_time;
	}

	public Preferences getTaskSetup()
	{
		return taskSetup;
	}

	public String getModuleId()
	{
		// The "mid" setting takes precedence over the value passed to setModuleId.
		String tmp = taskSetup.get("mid");
		if (tmp != null)
			return tmp;
		else
			return moduleId;
	}

	public void setModuleId(String moduleId)
	{
		this.moduleId = moduleId;
	}

	/**
	 * Убирает задачу из таблицы активных задач
	 */
	protected void removeMyselfFromTable()
	{
		// Tasks without a positive id are not tracked in scheduled_periodic_run.
		if (taskId <= 0)
			return;

		Connection con = setup.getDBConnectionFromPool();

		try
		{
			String sql = "UPDATE scheduled_periodic_run SET amount=amount-1 WHERE id=?";
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setInt(1, taskId);
			ps.executeUpdate();
			ps.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			ServerUtils.closeConnection(con);
		}
	}

	/**
	 * Добавляет задачу в таблицу активных задач
	 */
	protected void putMyselfIntoTable()
	{
		if (taskId <= 0)
			return;

		Connection con = setup.getDBConnectionFromPool();

		try
		{
			String sql = "UPDATE scheduled_periodic_run SET amount=amount+1, description=? WHERE id=?";
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setString(1, getDescription());
			ps.setInt(2, taskId);
			// The row is updated first and inserted with amount 1 only when no row exists for this
			// id.
			if (ps.executeUpdate() == 0)
			{
				ps.close();
				sql = "INSERT INTO scheduled_periodic_run(id,description,amount) VALUES(?,?,1)";
				ps = con.prepareStatement(sql);
				ps.setInt(1, taskId);
				ps.setString(2, getDescription());
				ps.executeUpdate();
			}
			ps.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			ServerUtils.closeConnection(con);
		}

	}

	protected abstract boolean initTask();

	/**
	 * Основной метод задачи.
	 * <p>Определяет, что она делает.
	 */
	protected abstract void executeTask();

	/**
	 * This field is initialised before any initTask call, while taskId is still 0, so it is always
	 * the empty string.
	 */
	protected final String defaultDescription = (taskId > 0) ? "Код задачи планировщика: " + taskId + ". " : "";

	// описание задачи, сохраняется в таблицу scheduled_periodic_run
	public abstract String getDescription();
}
