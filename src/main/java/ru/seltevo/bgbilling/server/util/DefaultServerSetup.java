/*
 * Reads database, JNDI and message-queue settings from the preference bundle and hands out pooled
 * JDBC connections to one master database, optional slave replicas, and trash databases chosen by
 * table name. Each pool is also bound under java:comp/env/jdbc and registered as an MBean. The
 * getters share state: the master error time pauses master attempts for a few seconds, failed
 * slaves are skipped for a while, overload and failure raise alarms through AlarmSender, and a
 * slave miss falls back to the master. initConnectionPool() reads the tracing and slave-overrun
 * flags, so trash pools built later see them, and the trash getters need the selector set by
 * initTrashPoolsAndCreateTableOptions. Periodic tables are created on demand with per-prefix
 * create options.
 */
package ru.seltevo.bgbilling.server.util;

import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnection;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingConnection;
import org.apache.commons.pool.KeyedObjectPool;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.xml.DOMConfigurator;

import ru.seltevo.bgbilling.server.util.fakesql.FakeConnection;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.jmx.AnnotatedMBean;
import ru.seltevo.common.logging.Log4j;
import ru.seltevo.common.worker.WorkerThreadFactory;

public class DefaultServerSetup extends Preferences
{
	/**
	 * Runs once at class load, before the static logger below is obtained.
	 */
	static
	{
		Log4j.init();
	}

	private static final Logger log = Logger.getLogger(DefaultServerSetup.class);

	/*
	 * 	================= Work with replication =================
	 */

	private static final Object repMutex = new Object();

	/**
	 * БД slave, отстающие от master
	 */
	private Set<String> behindMasterReplications = new HashSet<String>();

	/**
	 * Kept as an alias: "enabled" here means the id is not in the behind-master set.
	 * getDBSlaveConnectionFromPool still picks slaves through this method.
	 */
	@Deprecated
	public boolean isReplicationEnabled(String pool)
	{
		return isReplicationNotBehindMaster(pool);
	}

	@Deprecated
	public void setReplicationEnabled(String pool, boolean on)
	{
		setReplicationNotBehindMaster(pool, on);
	}

	/**
	 * Включить/отключить соединения с БД Slave с идентификатором.
	 * @param pool идентификатор БД
	 * @param on true - включить
	 */
	public void setReplicationNotBehindMaster(String pool, boolean on)
	{
		// repMutex is static, so one lock guards both replication sets of every instance, since
		// HashSet is not thread-safe. on=true removes the id, so an id that was never marked
		// counts as not behind master.
		synchronized( repMutex ) {
			if( on )
				behindMasterReplications.remove(pool);
			else
				behindMasterReplications.add(pool);
		}
	}

	/**
	 * Возвратить true, если выбрана БД Slave с идентификатором и отставания не обнаружено.
	 */
	public boolean isReplicationNotBehindMaster(String pool)
	{
		synchronized( repMutex ) {
			return ! behindMasterReplications.contains(pool);
		}
	}

	/**
	 * Недоступные БД slave
	 */
	private Set<String> notAvailableReplications = new HashSet<String>();

	/**
	 * Answers true for any id never marked unavailable, including ids that have no slave pool.
	 */
	public boolean isReplicationAvailable(String pool)
	{
		synchronized( repMutex ) {
			return ! notAvailableReplications.contains(pool);
		}
	}

	public void setReplicationAvailable(String pool, boolean on)
	{
		synchronized( repMutex ) {
			if( on )
				notAvailableReplications.remove(pool);
			else
				notAvailableReplications.add(pool);
		}
	}

	/*
	 * 	================= Work with pools =================
	 */

	private static final int MAX_IDLE_DEFAULT = 20;
	/**
	 * Defaults for <prefix>maxIdle and <prefix>maxActive, applied to every pool built by
	 * initConnectionPool(String).
	 */
	private static final int MAX_ACTIVE_DEFAULT = 300;

	/**
	 * Master pool, null until initConnectionPool() builds it. While it is null,
	 * getDBConnectionFromPool returns null and getPoolStatus returns an empty string.
	 */
	private DatabaseConnectionPool connectionPool;

	/**
	 * Slave pools keyed by the id found under the db.slave. settings. ConcurrentHashMap lets
	 * getters iterate it while other threads read it.
	 */
	private ConcurrentHashMap<String, DatabaseConnectionPool> slavePools =
			new ConcurrentHashMap<String, DatabaseConnectionPool>();

	/**
	 * Time in ms of the last failed borrow for each slave id. A slave is skipped while now minus
	 * this time is below MIN_TIME_FOR_SLAVE_USE.
	 */
	private ConcurrentHashMap<String, Long> slaveErrorTimes =
			new ConcurrentHashMap<String, Long>();

	/**
	 * 10000 ms: for example, a slave that fails at t=50000 is not chosen again before t=60000.
	 */
	private long MIN_TIME_FOR_SLAVE_USE = 10000;

	// details pools
	private ConcurrentHashMap<String, DatabaseConnectionPool> trashPools =
			new ConcurrentHashMap<String, DatabaseConnectionPool>();

	/**
	 * Maps a table name to a trash pool id. It stays null until
	 * initTrashPoolsAndCreateTableOptions reaches its construction.
	 */
	private TrashDatabaseSelector trashSelector;

	/**
	 * Maps a table-name prefix to its create options (engine, data.directory, index.directory),
	 * filled from the table.create. settings.
	 */
	private Map<String, Map<String, String>> tableCreateOptions = new HashMap<String, Map<String, String>>();

	private ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(3,
			new WorkerThreadFactory("setup-sched", null, null));

	public ScheduledExecutorService getScheduledExecutorService()
	{
		return scheduledExecutorService;
	}

	public DefaultServerSetup(String bundlePath)
	{
		super(bundlePath);
	}

	public DefaultServerSetup()
	{
		super();
	}

	/*
	 * 	=================   Connection Pools  =================
	 */
	private boolean tracePool = false;
	/**
	 * Set from db.disable.prevention.slave.overrun. When true, an overloaded slave is still used
	 * instead of falling back to the master.
	 */
	private boolean disablePreventionSlaveOverrun = false;
	
	/**
	 * Returns true only when a master pool was built, since slave pools are optional. An exception
	 * from any pool ends the slave loop early and leaves later slaves unconfigured, but a master
	 * already built still yields true.
	 */
	public boolean initConnectionPool()
	{
		log.info("Init DB connection pools");
		try {
			// Both flags must be read before any pool is built, because initConnectionPool(String)
			// checks tracePool when it creates each pool.
			tracePool = getInt("db.trace", 0) > 0;
			disablePreventionSlaveOverrun = getInt("db.disable.prevention.slave.overrun", 0) > 0;
			
			// init main pool
			connectionPool = initConnectionPool("db.");

			// init slave pools
			for(String pool : parseObjectsNoOrder("db.slave.").keySet()) {
				log.info("Init slave pool "+pool);
				// A slave with a blank url comes back null and is left out of slavePools.
				DatabaseConnectionPool slavePool = initConnectionPool("db.slave."+pool+".");
				if (slavePool != null)
					slavePools.put(pool, slavePool);
			}
		} catch(Exception ex) {
			log.error(ex.getMessage(), ex);
		}

		if (connectionPool != null)
			return true;
		return false;
	}
	
	/**
	 * Reuses the tracePool flag read by initConnectionPool(), so trash pools are traced only if
	 * that ran first. An exception here skips the remaining steps and may leave trashSelector
	 * null; the trash getters then fall into their catch and return a FakeConnection.
	 */
	protected void initTrashPoolsAndCreateTableOptions()
	{
		log.info("Init trash pools..");
		try {
			// init trash(details) pools
			for(String pool : parseObjectsNoOrder("db.trash.").keySet()) {
				log.info("Init trash pool "+pool);
				DatabaseConnectionPool trashPool = initConnectionPool("db.trash."+pool+".");
				if (trashPool != null)
					trashPools.put(pool, trashPool);
			}

			// init trash selector
			trashSelector = new TrashDatabaseSelector(this);

			// create table default options
			tableCreateOptions = parseObjectsNoOrder("table.create.");
		} catch(Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Binds this object under both "Setup" and "setup" in java:comp/env. A naming error, such as a
	 * name already bound on a second call, is only logged.
	 */
	public void initJNDI()
	{
		// добавление в JNDI
		try {
			Context current = getEnvironment();
			current.bind("Setup", this);
			current.bind("setup", this);
		}
		catch(NamingException ex) {
			log.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Get environment
	 */
    public static Context getEnvironment() throws NamingException
    {
		// Selects the Apache naming java: URL context factory explicitly instead of relying on
		// system properties.
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("java.naming.factory.initial", "org.apache.naming.java.javaURLContextFactory");
		params.put("java.naming.factory.url.pkgs", "org.apache.naming");

		Context ctx = new InitialContext(params);
		// When java:comp/env is missing, it is built step by step: look up or create java:comp,
		// then create env beneath it.
		try {
			ctx = (Context) ctx.lookup("java:comp/env");
		} catch (NamingException ne) {
			try {
				ctx = (Context) ctx.lookup("java:comp");
			} catch (NamingException ne2) {
				ctx = ctx.createSubcontext("java:comp");
			}

			ctx = ctx.createSubcontext("env");
        }

		return ctx;
	}

	/**
	 * Init connection pool
	 */
	private DatabaseConnectionPool initConnectionPool(String prefix) throws Exception
	{
		// Returns null when <prefix>url is blank, so callers treat such pools as not configured.
		// The driver class comes from the shared db.driver key, not from the prefix, so every pool
		// loads the same driver.
		GenericObjectPool<Connection> connectionPool = null;

		String dbDriver = get("db.driver", null);
		String dbURL = get(prefix + "url", null);
		String dbUser = get(prefix + "user", null);
		String dbPswd = get(prefix + "pswd", null);

		int maxIdle = getInt(prefix + "maxIdle", MAX_IDLE_DEFAULT);
		int maxActive = getInt(prefix + "maxActive", MAX_ACTIVE_DEFAULT);

		if (Utils.isBlankString(dbURL))
			return null;

		// инициализация драйвера
		Class.forName(dbDriver).newInstance();

		// инициализация пула
		if (tracePool) {
			// With db.trace on, each borrowed connection is mapped to its borrower's stack in
			// trace until it is returned. getPoolStackTrace prints this map.
			connectionPool = new GenericObjectPool<Connection>(null) {

				@Override
				public Connection borrowObject() throws Exception
				{
					Connection result = super.borrowObject();

					trace.put(result, Thread.currentThread().getStackTrace());

					return result;
				}

				@Override
				public void returnObject(Connection obj) throws Exception
				{
					trace.remove( obj );

					super.returnObject(obj);
				}
			};
		} else {
			// The null factory is replaced when PoolableConnectionFactory is constructed below.
			connectionPool = new GenericObjectPool<Connection>(null);
		}

		ConnectionFactory connectionFactory = new DriverManagerConnectionFactory(dbURL, dbUser, dbPswd);

		connectionPool.setMaxIdle(maxIdle);
		connectionPool.setMaxActive(maxActive);

		// настройка валидации
		connectionPool.setTestOnBorrow(true);
		// Borrow and return both run the SELECT 1 validation set up below, so a connection that
		// fails it is dropped instead of handed out or kept.
		connectionPool.setTestOnReturn(true);
		// Idle eviction defaults: run every 30000 ms, drop connections idle for 1800000 ms (30
		// min), test idle ones while testWhileIdle > 0 (default 1), test 3 per run, and serve
		// oldest-first unless <prefix>lifo > 0.
		connectionPool.setTimeBetweenEvictionRunsMillis(getLong(prefix + "timeBetweenEvictionRunsMillis", 30000L));
		connectionPool.setMinEvictableIdleTimeMillis(getLong(prefix + "minEvictableIdleTimeMillis", 1800000L));
		connectionPool.setTestWhileIdle(getLong(prefix + "testWhileIdle", 1) > 0);
		connectionPool.setSoftMinEvictableIdleTimeMillis(getLong(prefix + "softMinEvictableIdleTimeMillis", -1L));
		connectionPool.setNumTestsPerEvictionRun(getInt(prefix + "numTestsPerEvictionRun", 3));
		connectionPool.setLifo(getInt(prefix + "lifo", 0) > 0);

		// таймаут валидации соединения проверочным запросом задаётся параметром validationTimeout
		int validationTimeout = getInt(prefix + "validationTimeout", -1);
		// The DBCP 1.x constructor registers itself as the pool's factory, which is why the new
		// object is not stored. Its arguments are: no statement pool, validation query SELECT 1,
		// timeout from <prefix>validationTimeout (default -1), read-only false, and auto-commit
		// true.
		new PoolableConnectionFactory(connectionFactory, connectionPool, null, "SELECT 1", validationTimeout, false, true)
			{
			// Builds connections like the stock factory but wraps each one in a PoolableConnection
			// whose close() first checks how many traced objects remain open.
			@Override
			public Object makeObject() throws Exception
			{
				Object o;

				o = _connFactory.createConnection();
				if(o == null) {
					throw new IllegalStateException("Connection factory returned null from createConnection");
				}

				initializeConnection((Connection) o);

				if(_stmtPoolFactory != null) {
					KeyedObjectPool stmtpool = _stmtPoolFactory.createPool();
					o = new PoolingConnection((Connection) o, stmtpool);
					stmtpool.setFactory((PoolingConnection) o);
				}

				return new PoolableConnection((Connection) o, _pool, _config) {
					@Override
					public synchronized void close() throws SQLException
					{
						try {
							// Above 80 traced entries, at most the first 100 are logged: count
							// reaches 101 on the 101st entry and breaks. The RuntimeException adds
							// the closing caller's stack, and finally still closes the connection
							// back to the pool if logging throws.
							List<?> traceList = super.getTrace();
							if (traceList != null && traceList.size() > 80) {
								StringBuilder sb = new StringBuilder(300);
								sb.append("Many statements was open at connection close:\n");
								int count = 0;
								for (Object o : traceList) {
									if (++count > 100)
										break;
									sb.append(o).append('\n');
								}
								log.error(sb.toString(), new RuntimeException());
							}
						} finally {
							super.close();
						}
					}
				};
			}
		};

		// The wrapper's dataSource field is what both the getters and the JNDI binding use.
		DatabaseConnectionPool result = new DatabaseConnectionPool(connectionPool);

		// Binding is best effort: any naming or MBean error is swallowed and the pool is still
		// returned.
		try {
			Context ctx = getEnvironment();
			try {
				ctx = (Context) ctx.lookup("jdbc");
			} catch (NamingException ne) {
				ctx = ctx.createSubcontext("jdbc");
			}
			// bind data source:
			String name = prefix.equals("db.") ? "master" : prefix.substring(3);
			// The name is "master" for the db. prefix, otherwise the prefix minus its first three
			// characters with the trailing dot kept. For example, db.slave.s1. becomes slave.s1.,
			// which is bound in java:comp/env/jdbc and registered as name=slave.s1. .
			log.info("Binding JDBC pool \"" + name + "\" to " + ctx.composeName(name, "java:comp/env/jdbc"));
			ctx.bind(name, result.dataSource);

			AnnotatedMBean.register(result, "name=" + name);
		} catch (Exception ne) {
		}

		return result;
	}

	/*
	 * 	=================   MQ Connection Pools  =================
	 */

	public void initMQ()
	{
		// Only mq. settings are read. Because no default factory is passed, a missing mq.url binds
		// nothing.
		try {
			initMQ0("mq.", "connectionFactory", null);
		}
		catch(Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Returns the created or default factory, or null. The factory is bound under name in
	 * java:comp/env/mq only when it is non-null.
	 */
	private Object initMQ0(String prefix, String name, javax.jms.ConnectionFactory def) throws NamingException
	{
		String mqURL = get(prefix + "url", null);
		String mqUser = get(prefix + "user", null);
		String mqPswd = get(prefix + "pswd", null);

		Object factory;

		if(mqURL != null) {
			try {
				// The ActiveMQ class is loaded by name at run time and built with (user, password,
				// url). A missing class or a constructor failure is logged and leaves factory
				// null, so nothing is bound.
				Constructor<?> constructor = Class.forName("org.apache.activemq.ActiveMQConnectionFactory").getConstructor(String.class, String.class, String.class);
				factory = constructor.newInstance(mqUser, mqPswd, mqURL);
			}
			catch(Exception e) {
				log.error(e.getMessage(), e);
				factory = null;
			}
		}
		else {
			factory = def;
		}

		if(factory != null) {
			Context ctx = getEnvironment();

			try {
				ctx = (Context) ctx.lookup("mq");
			} catch (NamingException ne) {
				ctx = ctx.createSubcontext("mq");
			}

			log.info("Binding javax.jms.ConnectionFactory["+factory+"] to " + ctx.composeName(name, "java:comp/env/mq"));
			ctx.bind(name, factory);
		}

		return factory;
	}

	/*
	 * 	=================   Connections methods  =================
	 */

	private final ConcurrentMap<Object, StackTraceElement[]> trace = new ConcurrentHashMap<Object, StackTraceElement[]>(); 
			
	// отслеживание ошибок подключения для задержки повторной проверки
	private AtomicLong lastMasterErrorTime = new AtomicLong();
	/**
	 * The last master failure time is kept in lastMasterErrorTime, where 0 means none. For 5000 ms
	 * after a failure, the master is not tried.
	 */
	private static final long MASTER_RETEST_INTERVAL =  5000;
	
	/**
	 * Returns null when no master pool exists, within MASTER_RETEST_INTERVAL of the last failure,
	 * or when the borrow fails. Example: after a failure at t=1000, a call at t=4000 returns null
	 * without touching the pool, while a call at t=7000 clears the time and tries again.
	 */
	public final Connection getDBConnectionFromPool()
	{
		if (connectionPool == null)
			return null;
		
		Connection con = null;
		
		long lastMasterErrorTime = this.lastMasterErrorTime.get();
		if (lastMasterErrorTime != 0) {
			long now = System.currentTimeMillis();
			if (now - lastMasterErrorTime < MASTER_RETEST_INTERVAL)
				return null;
			// compareAndSet clears the time only if no newer failure was stored in the meantime,
			// so a fresh error set by another thread is kept.
			this.lastMasterErrorTime.compareAndSet(lastMasterErrorTime, 0);
		}
		
		try {
			// An overloaded pool only raises an alarm carrying the status of all pools. The borrow
			// below still proceeds.
			if (connectionPool.isOverload()) {
				log.error("Pool [" + bundleName + "]: Connections limit is over!!!!!");

				String key = "db.master.connection.limit.over";
				long time = System.currentTimeMillis();
				if (AlarmSender.needAlarmSend(key, time, 30000))
				{
					String message = "Это может привести к снижению времени отклика системы.\nНеобходимо предпринять меры по ускорению работы Master базы данных.\n\n" + getPoolStatus();
					AlarmErrorMessage alarm = new AlarmErrorMessage(key, "Достигнут лимит одновременных подключений к Master базе", message);
                
					AlarmSender.sendAlarm(alarm, time);
				}
			}
			con = connectionPool.dataSource.getConnection();			
			con.setAutoCommit(true);
		} catch(Exception ex) {
			String key = "db.master.connect.error";
			long time = System.currentTimeMillis();
			if (AlarmSender.needAlarmSend(key, time, 10000))
			{
				String message = "Необходимо срочно восстановить соединение с Master базой.";
				AlarmErrorMessage alarm = new AlarmErrorMessage(key, "Ошибка соединения с Master базой данных", message, ex);
                
				AlarmSender.sendAlarm(alarm, time);
			}
			// Recorded even when no alarm is sent, which starts the 5000 ms pause.
			this.lastMasterErrorTime.set(time);
			log.error(ex.getMessage(), ex);
		}
		return con;
	}

	/**
	 * Получить соединение с наименее загруженной slave-базой. Если соединение не получено, возвращаем соединение с master.
	 * Slave-база, при соединении с которой произошла ошибка, не используется в течение
	 * <code>MIN_TIME_FOR_SLAVE_USE</code> времени с последней ошибки 
	 * @return соединение с БД или null
	 */
	public final Connection getDBSlaveConnectionFromPool()
	{
		// Passes null, so a failed slave attempt falls back to a fresh master borrow.
		return getDBSlaveConnectionFromPool( null );
	}

	/**
	 * Получить соединение с наименее загруженной slave-базой. Если соединение не получено, возвращаем соединение с master.
	 * @param master соединение, возвращаемое при неуспехе с соединениями со slave-базами.
	 * @return соединение с БД или null
	 */
	public final Connection getDBSlaveConnectionFromPool( Connection master )
	{
		// Picks the slave with the lowest load ratio among those not behind master and not failed
		// within MIN_TIME_FOR_SLAVE_USE. Example: with s1 at 0.5 and s2 at 0.2, s2 is chosen; on a
		// tie, the first one iterated wins because the test is strict.
		Connection con = null;

		if( slavePools.size() > 0 ) {
			String prefPool = null;
			try {
				DatabaseConnectionPool pool = null;
				long now = System.currentTimeMillis();
				float minRatio = Float.MAX_VALUE;
				//Ищем подходящую загрузку
				for( Map.Entry<String, DatabaseConnectionPool> me : slavePools.entrySet() ) {
					String key = me.getKey();
					DatabaseConnectionPool aPool = me.getValue();
					// Only the behind-master set is consulted here; notAvailableReplications plays
					// no part in slave selection.
					if( isReplicationEnabled(key) ) {
						Long errorTime = slaveErrorTimes.get( key );
						if( errorTime != null && now - errorTime < MIN_TIME_FOR_SLAVE_USE ) {
							continue;
						}

						float ratio = aPool.getLoadRatio();
						if( ratio < minRatio ) {
							pool = aPool;
							prefPool = key;
							minRatio = ratio;
						}
					}
				}

				try {
					if( pool != null ) {
						boolean slaveOk = true;
						if (pool.isOverload()) {
							log.error("Slave Pool [" + bundleName + ":" + prefPool + "]: Connections limit is over!!!!!");

							String key = "db.slave.connection.limit.over";
							long time = System.currentTimeMillis();
							if (AlarmSender.needAlarmSend(key, time, 30000))
							{
								String message = "Это может привести к снижению времени отклика системы.\nНеобходимо предпринять меры по ускорению работы Slave баз данных.\n\n" + getPoolStatus();
								AlarmErrorMessage alarm = new AlarmErrorMessage(key, "Достигнут лимит одновременных подключений к Slave базам", message);
                
								AlarmSender.sendAlarm(alarm, time);
							}
							// For an overloaded slave, slaveOk becomes false by default, so the
							// caller gets the master fallback. With
							// db.disable.prevention.slave.overrun set, the slave is used anyway.
							// Its error time is cleared either way.
							slaveOk = disablePreventionSlaveOverrun;
							slaveErrorTimes.remove(prefPool);
						}
						if (slaveOk) {
							con = pool.dataSource.getConnection();
							con.setAutoCommit(true);
						}
					}
				} catch( Exception ex ) {
					String key = "db.slave.connect.error";
					long time = System.currentTimeMillis();
					if (AlarmSender.needAlarmSend(key, time, 30000))
					{
						String message = "Ошибка соединения с Slave базой данных: " + prefPool + ". "
								+ "\nВместо соединения с данной базой было использовано соединение с Master базой. "
								+ "\nНеобходимо срочно восстановить соединение с Slave базой " + prefPool + ".";
						AlarmErrorMessage alarm = new AlarmErrorMessage(key, "Ошибка соединения с Slave базой данных", message, ex);
                
						AlarmSender.sendAlarm(alarm, time);
					}
					// Stores now, taken before selection, as the error time, which starts the
					// 10000 ms skip for this slave.
					slaveErrorTimes.put( prefPool, now );
					log.error( ex.getMessage(), ex );
				}
			}	catch(Exception e) {
				log.error(e.getMessage(), e);
			}
		}

		// Every slave miss ends here, whether none is configured, all are skipped, the chosen one
		// is overloaded, or the borrow failed. The given master connection is returned as is;
		// otherwise a new master borrow is made, which may itself be null.
		if( con == null ) {
			if( master == null ) {
				con = getDBConnectionFromPool();
			} else {
				con = master;
			}
		}
		return con;
	}

	/**
	 * retType values for getDBTrashConnectionFromPool. RETURN_NULL, like any unlisted value,
	 * leaves the result null when no trash connection is obtained.
	 */
	public static final int RETURN_NULL = -1;
	public static final int RETURN_FAKE = 0;
	public static final int RETURN_SLAVE = 1;
	public static final int RETURN_MASTER = 2;

	/**
	 * An overloaded trash pool yields a FakeConnection instead of a real one. A table with no
	 * trash base or pool falls back according to retType. Any exception, including one from a null
	 * trashSelector, yields a FakeConnection whatever retType is.
	 */
	public final Connection getDBTrashConnectionFromPool(String tableName, int retType)
	{
		Connection result = null;

		try {
			String trashBase = trashSelector.getDatabaseName(tableName);
			if(trashBase != null) {
				DatabaseConnectionPool trashPool = trashPools.get(trashBase);
				if(trashPool != null) {
					if (trashPool.isOverload()) {
						result = new FakeConnection();
						log.error("Trash Pool [" + trashBase + "]: Connections limit is over!!!!!");

						String key = "db.trash.connection.limit.over";
						long time = System.currentTimeMillis();
						if (AlarmSender.needAlarmSend(key, time, 30000))
						{
							String message = "Это может привести к недостоверности получаемых данных.\nНеобходимо предпринять меры по ускорению работы Trash баз данных.\n\n" + getPoolStatus();
							AlarmErrorMessage alarm = new AlarmErrorMessage(key, "Достигнут лимит одновременных подключений к Trash базам", message);
                
							AlarmSender.sendAlarm(alarm, time);
						}
					} else {
						result = trashPool.dataSource.getConnection();
						result.setAutoCommit(true);
					}
				}
			}
			if(result == null) {
				switch(retType) {
					case RETURN_FAKE :
						result = new FakeConnection();
						break;
					case RETURN_SLAVE :
						result = getDBSlaveConnectionFromPool();
						break;
					case RETURN_MASTER :
						result = getDBConnectionFromPool();
						break;
				}
			}
		} catch(Exception e) {
			result = new FakeConnection();
			log.error(e.getMessage(), e);
		}

		return result;
	}

	/**
	 * Falls back to getDBConnectionFromPool when the table has no trash pool.
	 */
	public final Connection getDBTrashOrMasterConnectionFromPool(String tableName)
	{
		return getDBTrashConnectionFromPool(tableName, RETURN_MASTER);
	}

	public final Connection getDBTrashOrSlaveConnectionFromPool(String tableName)
	{
		return getDBTrashConnectionFromPool(tableName, RETURN_SLAVE);
	}


	/**
	 * Получить соединение со slave базой с идентификатором.
	 * @param pool идентификатор БД
	 * @return Connection или null
	 */
	public final Connection getSlaveConnectionFromPool(String pool)
	{
		// There is no load balancing or error-time skip here: it borrows straight from the named
		// slave. It returns null for a null or unknown id or on failure.
		Connection con = null;
		try {
			if(pool != null) {
				DatabaseConnectionPool p = slavePools.get(pool);
				if(p != null) {
					con = p.dataSource.getConnection();
					con.setAutoCommit(true);
					// Success while the slave is marked unavailable sends a recovery alarm. The
					// availability flag is set back through Setup.getSetup() only when that alarm
					// is allowed to go out.
					if(!isReplicationAvailable(pool)) {
							String key = "slave.enable";
							long time = System.currentTimeMillis();
							if (AlarmSender.needAlarmSend(key, time, 60000)) {
								String message = "Восстановлено соединение с Slave БД с идентификатором  '" +pool +"' ";
								AlarmErrorMessage alarm = new AlarmErrorMessage(key, "Восстановлена работа со Slave БД", message);
								AlarmSender.sendAlarm(alarm, time);
								Setup.getSetup().setReplicationAvailable(pool, true);
							}
					}
				}
			}
		} catch(Exception e) {
			String key = "db.slave.connect.error";
			long time = System.currentTimeMillis();
			// The slave is marked unavailable only together with a failure alarm, and only while
			// it is still marked available. Later failures are only logged until it is marked
			// available again.
			if (isReplicationAvailable(pool) && AlarmSender.needAlarmSend(key, time, 30000))
			{
				String message = "Ошибка соединения с Slave базой данных: " + pool + ". "
						+ "\nНеобходимо срочно восстановить соединение с Slave базой " + pool + ".";
				AlarmErrorMessage alarm = new AlarmErrorMessage(key, "Ошибка соединения с Slave базой данных", message, e);
            
				AlarmSender.sendAlarm(alarm, time);

				setReplicationAvailable(pool, false);
			}
			log.error(e.getMessage(), e);
		}
		return con;
	}

	/**
	 * Returns the live key view of slavePools, not a copy, so ids added later appear in it.
	 */
	public final Set<String> getSlaveBaseId()
	{
		return slavePools.keySet();
	}

	public final Set<String> getTrashBaseId()
	{
		return trashPools.keySet();
	}

	/**
	 * Получить соединение с trash-базой с идентификатором.
	 * @param pool идентификатор БД
	 * @return Connection или null
	 */
	public final Connection getTrashConnectionFromPool(String pool)
	{
		// Works like getSlaveConnectionFromPool but without availability tracking or alarms. It
		// returns null for an unknown id or on failure.
		Connection con = null;
		try {
			if(pool != null) {
				DatabaseConnectionPool p = trashPools.get(pool);
				if(p != null) {
					con = p.dataSource.getConnection();
					con.setAutoCommit(true);
				}
			}
		} catch(Exception e) {
			log.error(e.getMessage(), e);
		}
		return con;
	}

	/**
	 * Connections borrowed here go back to their pool when closed. This method only delegates to
	 * ServerUtils.closeConnection.
	 */
	@Deprecated
	public final void returnConToPool(Connection con)
	{
		ServerUtils.closeConnection(con);
	}

	/*
	 * 	=================   Work with JDBC  =================
	 */

	public String getPoolStatus()
	{
		// Writes one line per pool, master first, for example "Connections pool to Master status
		// Idle: 3; Active: 5; maxActive: 300; maxIdle: 20". Slave and trash pools follow by id.
		if (connectionPool == null)
			return "";
		
		StringBuffer b = new StringBuffer("Connections pool to Master status ");
		b.append( poolStatus(connectionPool.pool) );

		for(Map.Entry<String, DatabaseConnectionPool> me : slavePools.entrySet()) {
			String name = me.getKey();
			GenericObjectPool<Connection> pool = me.getValue().pool;
			b.append("\n");
			b.append("Connections pool to Slave \"" + name + "\" status ");
			b.append(poolStatus(pool));
		}
		for(Map.Entry<String, DatabaseConnectionPool> me : trashPools.entrySet()) {
			String name = me.getKey();
			GenericObjectPool<Connection> pool = me.getValue().pool;
			b.append("\n");
			b.append("Connections pool to Trash \"" + name + "\" status ");
			b.append(poolStatus(pool));
		}
		
		return b.toString();
	}

	/**
	 * Requires a built master pool. The ratio itself comes from DatabaseConnectionPool.
	 */
	public float getMasterPoolLoad() {
		return connectionPool.getLoadRatio();
	}

	private String poolStatus(GenericObjectPool<Connection> connectionPool)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Idle: "); sb.append(connectionPool.getNumIdle());
		sb.append("; Active: "); sb.append(connectionPool.getNumActive());
		sb.append("; maxActive: "); sb.append(connectionPool.getMaxActive());
		sb.append("; maxIdle: "); sb.append(connectionPool.getMaxIdle());
		
		return sb.toString();
	}
	
	/**
	 * Lists each connection currently borrowed together with its borrower's stack. Printing starts
	 * at frame 2 to skip the Thread.getStackTrace and overridden borrowObject frames recorded at
	 * borrow time. The text is also logged at info level.
	 */
	public String getPoolStackTrace() {
		StringBuilder sb = new StringBuilder(100);
		if (tracePool) {
			for (Map.Entry<Object, StackTraceElement[]> e : trace.entrySet()) {
				sb.append(e.getKey()).append('\n');
				StackTraceElement[] trace = e.getValue();
				for (int i = 2; i < trace.length; i++)
					sb.append("\tat " + trace[i]).append('\n');
				sb.append('\n');
			}
		} else {
			sb.append("Pool trace is off. Check db.trace option");
		}
		// Reached only when tracing is on and nothing is borrowed.
		if (sb.length() == 0)
			sb.append("No connections to db");
		String result = sb.toString();
		log.info(result);
		return result;
	}

	/*
	 * 	=================   Work with log  =================
	 */

	/**
	 * Возвращает соединение с базой данных
	 */
	public Connection getDBConnection()
	{
		// Opens an unpooled connection straight from the db. settings, bypassing pools, alarms and
		// retry pauses, so the caller owns it and must close it. On any failure, the stack trace
		// goes to stderr and null is returned.
		Connection con = null;
		
		try {
			Class.forName(get("db.driver", null)).newInstance();

			String dbURL = get("db.url", null);
			String dbUser = get("db.user", null);
			String dbPswd = get("db.pswd", null);

			con = DriverManager.getConnection(dbURL, dbUser, dbPswd);
			con.setAutoCommit(true);
		}catch(Exception ex) {
			ex.printStackTrace();
		}

		return con;
	}

	/**
	 * Acts only when ./log exists as a directory. It sets log.dir.path to that directory's
	 * absolute path with a trailing separator, loads the given Log4j file (.xml through
	 * DOMConfigurator, otherwise as properties), and rechecks the file every 10000 ms. The log
	 * parameter shadows the static logger inside this method.
	 */
	public void logConfigure(String log)
	{
		File logDir = new File("log");
		if(logDir.exists() && logDir.isDirectory()) {
			System.setProperty("log.dir.path", logDir.getAbsolutePath()+File.separator);
			if(log.endsWith("xml")) {
				DOMConfigurator.configureAndWatch(log, 10*1000);
			} else {
				PropertyConfigurator.configureAndWatch(log, 10*1000);
			}
		}
	}

	/*
	 * 	=================   Work with trashes  =================
	 */

	public void checkAndCreatePeriodicTableName(Connection con, String table, String createTable)
	{
		// Locks on this so two threads cannot both find the table missing and both try to create
		// it. Any failure, including one from the retry, is only logged.
		synchronized(this) {
			try {
				createPereodicTable(con, table, createTable);
			} 
			catch(Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * When the table is missing, appends the options of the first table.create. prefix that
	 * tableName starts with; map iteration order decides among overlapping prefixes. Example:
	 * data.directory=/d and engine=MyISAM under prefix log_ turn the query for log_x into "...
	 * DATA DIRECTORY = '/d' ENGINE = 'MyISAM'".
	 */
	private void createPereodicTable(Connection con, String tableName, String createQuery) throws IOException, SQLException
	{
		try {
			//  Проверяем наличие таблицы, и создаем ее при необходимости
			if(!ServerUtils.tableExists(con, tableName)) {

				String queryFull = createQuery;

				// select table create options
				for(Map.Entry<String, Map<String, String>> me : tableCreateOptions.entrySet())
				{
					String prefix = me.getKey();
					Map<String, String> options = me.getValue();
					if(tableName.startsWith(prefix)) {

						String engine = options.get("engine");
						String dataDirectory = options.get("data.directory");
						String indexDirectory = options.get("index.directory");

						if(Utils.notBlankString(dataDirectory)) {
							queryFull += " DATA DIRECTORY = '" + dataDirectory + "'";
						}

						if(Utils.notBlankString(indexDirectory)) {
							queryFull += " INDEX DIRECTORY = '" + indexDirectory + "'";
						}

						if(Utils.notBlankString(engine)) {
							queryFull += " ENGINE = '" + engine + "'";
						}

						break;
					}
				}

				Statement st = con.createStatement();
				st.executeUpdate(queryFull);
				st.close();	
			}
		}
		catch (SQLException ex) {

			// On an SQL error, it logs and raises an alarm, then retries the bare createQuery if
			// the table is still absent. A second SQLException propagates to the caller.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PrintStream print = new PrintStream(out);

			ex.printStackTrace(print);

			log.error(ex, ex);

			String key = "server.check.table";
			long time = System.currentTimeMillis();
			if (AlarmSender.needAlarmSend(key, time, 0))
			{
				AlarmErrorMessage message = new AlarmErrorMessage("server.check.table", "Не удалось создать таблицу",
					"Не удалось создать таблицу " + tableName + " возможно указаны неправильные настройки." +
					"Производится попытка создать таблицу без указания engine, data.directory и index.directory.",
					ex);
            
				AlarmSender.sendAlarm(message, time);
			}

			out.close();

			log.info("trying to create table whithout settings..");

			if(!ServerUtils.tableExists(con, tableName)) {
				Statement st = con.createStatement();
				st.executeUpdate(createQuery);
				st.close();
			}

			log.info("ok");
		}
	}
}
