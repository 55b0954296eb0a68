/*
 * Runs one background thread that keeps polling the database for due fetch tasks and pending
 * processing tasks, limited to sources of type 1 and 2. Each due fetch task gets an FTPLoader or
 * FileLoader, which is kept in loadTasks. When a loader ends, its file is written to the database
 * through the module's BaseLoader, or its task is dropped; a loader still running after five
 * minutes is interrupted. Processing handles one source-hour per pass, and only when no fetch was
 * launched in that pass and no loaders are active. loadCount and processCount are updated by the
 * loop and reported by getStatus.
 */
package seltevo.billing.server;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.load.BaseLoader;
import seltevo.billing.server.load.DBProcessIn;
import seltevo.billing.server.load.DLProcessManager;
import seltevo.billing.server.load.DLSocketManager;
import seltevo.billing.server.load.DefaultDataProcess;
import seltevo.billing.server.load.FTPLoader;
import seltevo.billing.server.load.FetchOnlyLoader;
import seltevo.billing.server.load.FileInfo;
import seltevo.billing.server.load.FileLoader;
import seltevo.billing.server.load.Loader;
import seltevo.billing.server.load.ZipLoadIn;
import seltevo.billing.server.load.bean.Source;
import seltevo.billing.server.load.bean.SourceManager;
import seltevo.billing.server.tariff.TariffTreesCache;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.server.errorlog.DatabaseCheckTask;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.task.server.task.TaskGenerator;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 *  Класс, управляющий процессом опроса хостов, выливки в базу и обработки
 *  полученных данных.
 */
public class DataLoader extends Thread
{
	// флаг остановки сервера
	private boolean stop = false;
	// флаг опроса
	private boolean load = true;

	// флаг обработки данных
	private boolean process = true;

	// приватный путь к папке с временными файлами
	private String tempDirPath;

	// настройки сервера
	private Setup setup;
	// список потоков для опроса хостов
	private Vector<Loader> loadTasks = new Vector<Loader>();

	/**
	 * Created in the constructor before start(), because run() logs from its first line.
	 */
	private Logger logger;

	/**
	 * Start of uptime as reported by getStatus.
	 */
	private Date startTime = new Date();
	/**
	 * loadCount grows once per file written by loadData; processCount grows once per processing
	 * task claimed and deleted in run().
	 */
	private int loadCount = 0, processCount = 0;

	/**
	 * Passed to BaseLoader.finishLoad for every written file; read from the loader.add.process
	 * setting, default true.
	 */
	private boolean addProcess = true;

	/**
	 *  Конструктор
	 */
	public DataLoader(int port)
	{
		// запускаем socket сервер
		new DLProcessManager(this, port);

		// The setup is also registered globally, and it supplies the pool, the temp dir and every
		// setting read later.
		setup = new Setup("data.data");
		Setup.setSetup(setup);

		// читаем путь к папке с временными файлами
		tempDirPath = setup.getTempDirPath();
		Utils.setTimestampStreams();
		logger = Logger.getLogger("dataloader");
		// именна пакетов с обработчиком для конкретного типа протокола(pkg1-pkg2-protocolname.DataLoad)
		System.setProperty("java.protocol.handler.pkgs", "seltevo.billing.common.protocol");

		// The alarm sender gets the same setup, plus a database check task.
		AlarmSender.initSender(setup);
		AlarmSender.registerAlarmTask(new DatabaseCheckTask());

		// добавление строк в обрабатываемые таблицы при выкачке ( O: старый способ; 1: новый способ  )
		addProcess = setup.getBoolean("loader.add.process", true);

		// The thread starts only after every field is assigned, since run() reads setup, logger
		// and tempDirPath at once.
		start();
	}

	/**
	 * Empty hook called at the start of each pass; an SQLException thrown here lands in run()'s
	 * catch, which sleeps 30 seconds.
	 */
	protected void init() throws SQLException
	{
	}

	/**
	 *  Тело потока, в котором происходит обработка и в случае необходимости
	 *  происходит ожидание.
	 */
	@Override
	public void run()
	{
		logger.info("DataLoader => start()");

		// Each pass takes its own pooled connection and returns it in finally, so no connection is
		// held between passes or during the sleep.
		while (true)
		{
			Connection con = setup.getDBConnectionFromPool();

			try
			{
				// A missing connection becomes an exception, so the pass takes the 30 second error
				// sleep and tries again.
				if (con == null)
				{
					throw new BGException("Database connection is null, check your database connection!");
				}

				// только источники типа ftp и локальный файл
				String query = "SELECT task_load.id, dt, param "
						+ "FROM task_load "
						+ "INNER JOIN source "
						+ "ON task_load.param=source.id "
						+ "AND source.source_type IN (1, 2) "
						+ "WHERE le < date_sub( now(), interval ? hour ) AND count>0";

				// A task_load row is due when its last attempt (le) is older than load.interval
				// hours (default 8) and attempts remain; with 8, a row tried at 02:00 is due again
				// after 10:00.
				PreparedStatement psSelectTaskLoad = con.prepareStatement(query);

				psSelectTaskLoad.setInt(1, setup.getInt("load.interval", 8));

				// Each launched fetch uses up one attempt and stamps le, which keeps the row from
				// being picked again until the interval passes.
				query = "UPDATE task_load SET count=count-1, le=now() WHERE id=?";
				PreparedStatement psUpdateTaskLoad = con.prepareStatement(query);

				// Takes the single unstarted processing task with the lowest source id and the
				// earliest hour.
				query = "SELECT task_proccess.mid, dt, param, task_proccess.id "
						+ "FROM task_proccess "
						+ "INNER JOIN source "
						+ "ON task_proccess.param=source.id "
						+ "AND source.source_type IN (1, 2) "
						+ "WHERE isNull( start_process_time ) ORDER BY param, dt LIMIT 1";

				PreparedStatement psSelectTaskProcess = con.prepareStatement(query);

				// The isNull guard turns this into a claim: when another worker has already set
				// the start time, zero rows change and run() skips the task.
				query = "UPDATE task_proccess SET start_process_time=NOW() WHERE id=? AND isNull( start_process_time )";
				PreparedStatement psUpdateStartProcessTime = con.prepareStatement(query);

				// The task is deleted after processData returns, whether or not processing
				// succeeded, because processData catches its own errors.
				query = "DELETE FROM task_proccess where id=?";
				PreparedStatement psDeleteTaskProcess = con.prepareStatement(query);

				// останавливаем сервер
				if (stop)
				{
					// The flag is read only here, so a stop takes effect at the start of the next
					// pass, after any current sleep or processing.
					logger.info("DataLoader => finish()");
					System.exit(0);
				}

				init();
				// Stays true only when no due fetch task was launched in this pass; it gates the
				// processing step below.
				boolean b = true;
				ResultSet rs = null;

				// ищем сорсы для опроса хостов
				if (load)
				{
					logger.debug("Looking tasks for load...");

					rs = psSelectTaskLoad.executeQuery();

					// не более 15 потоков
					while (rs.next() && loadTasks.size() < 15)
					{
						logger.debug(
								"\tloading - taskId: " + rs.getInt("id")
								+ " source: " + rs.getInt("param"));

						loadFile(rs.getInt("id"), rs.getTimestamp("dt"),
								rs.getInt("param"));

						// The attempt is used up even when loadFile added no loader, e.g. for an
						// unknown source type or a failure inside loadFile.
						psUpdateTaskLoad.setInt(1, rs.getInt("id"));
						psUpdateTaskLoad.executeUpdate();

						b = false;
					}

					rs.close();
				}

				logger.debug("\nLooking active loaders [" + loadTasks.size() + "]...");

				// проверяем работающие потоки
				for (int i = 0; i < loadTasks.size(); i++)
				{
					Loader loader = loadTasks.elementAt(i);

					if (!loader.isAlive())
					{
						// запишем данные в базу
						logger.debug(loader.getTaskId() + " isLoad => " + loader.isLoad());

						int loadedCount = 0;
						long insertStart =  System.currentTimeMillis();
						if (loader.isLoad())
						{
							// A finished loader with a file ready is written out; otherwise
							// deleteTask decides whether its task row is still needed.
							loadedCount = loadData(loader);
						}
						// просто удалим задание
						else
						{
							deleteTask(loader);
						}

						long now =  System.currentTimeMillis();

						// Logs total seconds since the task started, then seconds spent writing,
						// then the record count.
						logger.info(loader.getTaskId() + " End task => " +
								( now - loader.getTaskStartTime())/1000 + "/" + ( now - insertStart)/1000 + " sec. [" + loadedCount + "]");
						loadTasks.removeElementAt(i);
						loader = null;
						i--;
					}
					// 5 минут максимум на обработку хоста (должно работать а таймаутами)
					else if (System.currentTimeMillis() - loader.getTaskStartTime() > 300 * 1000)
					{
						logger.info(loader.getTaskId() + " Delete task ( > 5 min )");
						loadTasks.removeElementAt(i);
						loader.interrupt();
						loader = null;
						i--;
					}

				}

				// выставляем таймаут потока
				boolean needSleep = true;

				// ищем работу по обработке
				if (b && (!load || loadTasks.size() == 0) && process)
				{
					logger.debug("\nlooking tasks for process...");
					rs = psSelectTaskProcess.executeQuery();

					if (rs.next())
					{
						logger.debug(
								"processing mid:" + rs.getInt(1) +
								" source:" + rs.getInt(3) + " date: " + rs.getString(2));

						int task_id = rs.getInt(4);

						psUpdateStartProcessTime.setInt(1, task_id);

						if (psUpdateStartProcessTime.executeUpdate() > 0)
						{
							processData(rs.getInt(1), rs.getTimestamp(2), rs.getInt(3));
							
							psDeleteTaskProcess.setInt(1, task_id);
							psDeleteTaskProcess.executeUpdate();
							
							// Counted even if processing failed inside processData, because only
							// the claim decides this.
							processCount++;
						}

						// After a processed task the pass sleeps 200 ms instead of 4 s, so queued
						// tasks are worked through quickly.
						needSleep = false;
					}

					rs.close();
				}

				if (needSleep) // спим 4 сек.
				{
					sleep(4000);
				}
				else
				{
					sleep(200);
				}

				psUpdateTaskLoad.close();
				psDeleteTaskProcess.close();
				psSelectTaskLoad.close();
				psUpdateStartProcessTime.close();
				psSelectTaskProcess.close();
			}
			catch (Exception ex)
			{
				// Any failure in a pass is logged and followed by a 30 second pause; an interrupt
				// during that pause ends the thread with a RuntimeException.
				logger.error(ex.getMessage(), ex);

				long secsToSleep = 30;

				logger.error("Sleeping " + secsToSleep + " secs");

				try
				{
					sleep(secsToSleep * 1000);
				}
				catch (InterruptedException e)
				{
					logger.error(ex.getMessage(), ex);
					throw new RuntimeException("Thread was interrupted!");
				}
			}
			finally
			{
				ServerUtils.closeConnection(con);
			}
		}

	}

	/**
	 *  Метод, инициализирующий опрос хоста
	 */
	private void loadFile(int taskId, Timestamp dt, int sourceId)
	{
		// Taken before any database work; run() measures the five minute timeout from this value.
		long time = System.currentTimeMillis();
		Calendar date = new GregorianCalendar();
		date.setTime(new Date(dt.getTime()));

		// The date is truncated to the hour, e.g. 10:37:15.250 becomes 10:00:00.000.
		date.clear(Calendar.SECOND);
		date.clear(Calendar.MINUTE);
		date.clear(Calendar.MILLISECOND);

		logger.debug(taskId + " Start task");

		// FileInfo is built from the hour-truncated date, and that date also names the monthly
		// table and filters its rows.
		FileInfo fileInfo = new FileInfo(date);
		Connection con = null;

		try
		{
			con = setup.getDBConnectionFromPool();

			String query = null;
			ResultSet rs = null;

			SourceManager sm = new SourceManager(con);
			Source source = sm.getSource(sourceId);

			// Previous fetch results live in a per-month table whose suffix comes from
			// FileInfo.getYYYYMM().
			String tableName = "source_data_" + fileInfo.getYYYYMM();

			if (ServerUtils.tableExists(con, tableName))
			{
				query = "SELECT size, modtime FROM " + tableName + " WHERE dt=? AND source_id=?";
				PreparedStatement psSelectSourceData = con.prepareStatement(query);

				psSelectSourceData.setTimestamp(1, new Timestamp(date.getTime().getTime()));
				psSelectSourceData.setInt(2, sourceId);

				rs = psSelectSourceData.executeQuery();

				// Copies the size and modtime recorded for this hour into FileInfo; if several
				// rows match, the last one wins, and if none match, FileInfo keeps its own values.
				while (rs.next())
				{
					fileInfo.setDbSize(rs.getLong("size"));
					fileInfo.setDbTime(rs.getLong("modtime"));
				}

				rs.close();
				psSelectSourceData.close();
			}

			// Type 1 gives an FTPLoader and type 2 a FileLoader; any other type adds no loader.
			String type = String.valueOf(source.getType());

			if (type == null)
			{
				type = "";
			}

			Loader loader = null;

			// FTP + Local //
			if ("1".equals(type))
			{
				loader = new FTPLoader(taskId, source, fileInfo, tempDirPath);
			}
			else if ("2".equals(type))
			{
				loader = new FileLoader(taskId, source, fileInfo, tempDirPath);
			}

			if (loader != null)
			{
				//start time task
				loader.setTaskStartTime(time);

				// Added to loadTasks only after its start time is set, because run() checks the
				// timeout from that time.
				loadTasks.addElement(loader);
			}
		}
		catch (Exception ex)
		{
			// On failure no loader is added, but run() still uses up the task's attempt.
			ex.printStackTrace();
		}
		finally
		{
			ServerUtils.closeConnection(con);
		}
	}

	/**
	 *  Удаляем нетуальное задание на закачку файла
	 */
	private void deleteTask(Loader loader)
	{
		Connection con = null;
		try
		{
			// The row is kept when the loader still needs the file, so it is retried after
			// load.interval while attempts remain.
			if (!loader.needLoadFile())
			{
				con = setup.getDBConnectionFromPool();

				// Besides this task, the statement also removes every task_load row whose attempts
				// have run out.
				String query = "DELETE FROM task_load WHERE id=? OR count<=0";
				PreparedStatement psDeleteTaskLoad = con.prepareStatement(query);
				psDeleteTaskLoad.setInt(1, loader.getTaskId());
				psDeleteTaskLoad.executeUpdate();

				psDeleteTaskLoad.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			ServerUtils.closeConnection(con);
		}
	}

	/**
	 *  Метод, инициализирующий запись данных в базу
	 */
	public int loadData(Loader loader)
	{
		// Stays 0 when the file is missing or unreadable or the write fails; otherwise it becomes
		// the BaseLoader's record count.
		int result = 0;

		if (loader != null)
		{
			Connection con = setup.getDBConnectionFromPool();

			try
			{
				BaseLoader baseLoader = null;

				BGModule module = ModuleCache.getInstance().getModule(loader.getSource().getMid());
				// Null when the source's module is not in ModuleCache.
				String serverPack = module != null ? module.getInstalledModule().getPackageServer() : null;

				{
					try
					{
						String name = serverPack != null ? serverPack + ".BaseLoader" : null;

						File file = loader.getFileInfo().getFile();

						if ((file != null) && (file.exists()) && (file.canRead()))
						{
							// The loader class is found by name as <module server
							// package>.BaseLoader, so each module must provide that class with a
							// public no-argument constructor.
							// Without that class (or module) the file is only booked: FetchOnlyLoader.
							baseLoader = FetchOnlyLoader.newInstance(name);

							// The size and time held in FileInfo are copied onto the input before
							// init; after doLoad they are read back from it for finishLoad.
							ZipLoadIn loadIn = baseLoader.getZipLoadIn(file);
							loadIn.setSourceSize(loader.getFileInfo().getSourceSize());
							loadIn.setSourceTime(loader.getFileInfo().getSourceTime());
							
							baseLoader.init(setup, loader.getSource(), loader.getFileInfo().getCalendar(), loader.getTaskId());
							baseLoader.setLoadOut(baseLoader.getDBLoadOut());
							baseLoader.doLoad(con, loadIn);
							
							long time = loadIn.getSourceTime();
							long size = loadIn.getSourceSize();
							
							baseLoader.finishLoad(con, true, addProcess, time, size);

							// The input is finished only after the BaseLoader has finished its own
							// write.
							loadIn.finishLoad();

							loadCount++;
							result = baseLoader.getRecordCount();
						}
						else
						{
							// No write happens and loadCount stays the same; the task_load row was
							// already charged one attempt by run().
							logger.info("File not found, i'll try later..");
						}
					}
					catch (Exception ex)
					{
						// A failed write is only printed, so loadCount is not raised and 0 is
						// returned.
						ex.printStackTrace();
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				ServerUtils.closeConnection(con);
			}
		}

		return result;
	}

	/**
	 *  Метод, инициализирующий обработку данных
	 */
	public void processData(int mid, Timestamp time, int sourceId)
	{
		// Requires a positive module id, a time and a non-negative source id; otherwise nothing
		// happens, though run() still deletes the task.
		if (mid > 0 && time!=null && sourceId>-1)
		{
			Connection con = setup.getDBConnectionFromPool();

			try
			{
				DefaultDataProcess proccess = null;

				BGModule module = ModuleCache.getInstance().getModule(mid);
				String server_pack = module!=null ? module.getInstalledModule().getPackageServer() : null;

				// Without a cached module or server package nothing is processed and nothing is
				// journaled.
				if (server_pack != null)
				{
					try
					{
						String name = server_pack + ".DataProcess";

						// Looks up the class named DataProcess in the module's server package and
						// creates it through its public no-argument constructor; it must extend
						// DefaultDataProcess.
						proccess = ( DefaultDataProcess ) Class.forName(name).newInstance();

						SourceManager sm = new SourceManager(con);
						Source source = sm.getSource(sourceId);

						// An unknown source id skips processing silently.
						if (source!=null)
						{
							// The input is built from the hour's calendar on the shared
							// connection, then processed, then finished in that order.
							DBProcessIn processIn = proccess.getDBProcessIn(setup, source, TimeUtils.convertTimestampToCalendar(time), con);

							proccess.proccess(processIn, con);
							processIn.finishProcess();
						}
					}
					catch (ClassNotFoundException ex)
					{
						// The module supplies no processing: the hour stays unprocessed, the journal says so.
						FetchOnlyLoader.journal(con, new SourceManager(con).getSource(sourceId), TimeUtils.convertTimestampToCalendar(time),
								"Records not processed", "The module has no processing class " + ex.getMessage(), false);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						// The processing failed: the hour stays unprocessed, the journal says so.
						FetchOnlyLoader.journal(con, new SourceManager(con).getSource(sourceId), TimeUtils.convertTimestampToCalendar(time),
								"Records not processed", "Processing error " + ex.getMessage(), false);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				ServerUtils.closeConnection(con);
			}
		}
	}

	public static void main(String[] args)
	{
		// Command-line arguments go to DLSocketManager, which exit() also uses with -estop.
		new DLSocketManager(args);
	}

	/**
	 *   Отсановить сервер
	 */
	public void stopLoader()
	{
		// Only sets the flag; run() acts on it at its next pass.
		stop = true;
	}

	/**
	 *   Метод для мониторинга работы сервера
	 */
	public String getStatus()
	{
		StringBuffer result = new StringBuffer(100);

		result.append("DataLoader working");
		result.append("\n");
		result.append(ServerUtils.uptimeStatus(startTime));
		result.append("\n");
		result.append(Utils.memoryStatus());
		result.append("\n");
		result.append("Trees in cache: " + TariffTreesCache.getCache().getCacheStatus());
		result.append("\n");
		result.append("Hour logs loaded : " +  loadCount + "; ");
		result.append("processed: " +  processCount);
		result.append("\n");

		result.append(setup.getPoolStatus());
		result.append("\n");

		return result.toString();
	}

	/**
	 * Добавляет задание на выкачку заданного источника за определенный час
	 */
	public String addLoad(String param)
	{
		// Stays null when parsing or task creation throws.
		String result = null;
		Connection con = setup.getDBConnectionFromPool();

		try
		{
			// Expects text after the first '=' of the form yyyy-MM-dd-HH-sourceId, split at the
			// last '-'; for a value ending in -7 the source id is 7.
			int pos = param.indexOf('=');
			param = param.substring(pos + 1);
			pos = param.lastIndexOf('-');

			Calendar date = TimeUtils.parseCalendar(param.substring(0, pos), "yyyy-MM-dd-HH");
			int sourceId  = Utils.parseInt(param.substring(pos + 1));

			if (date != null && sourceId >= 0)
			{
				Vector<String> hour = new Vector<String>();
				// Only the parsed hour of that day is requested.
				hour.add(String.valueOf(date.get(Calendar.HOUR_OF_DAY)));

				new TaskGenerator(con).loadTask(0, TimeUtils.convertCalendarToDate(date), sourceId, hour);

				result = "Task added";
			}
			else
			{
				result = "Params error!";
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			ServerUtils.closeConnection(con);
		}

		return result;
	}

	/**
	 * Sends the stop command through main with the -estop argument.
	 */
	public static void exit()
	{
		String[] params = { "-estop" };
		DataLoader.main(params);
	}
}
