/*
 * Persists scheduled jobs and their triggers in two database tables, one set per name and module,
 * and mirrors the rows it loads into in-memory JobRuntime and JobTriggerRuntime maps. The
 * constructor creates missing tables, registers the store on the scheduler's executor and runs one
 * archive pass at once; each run copies finished triggers into a dated log table and deletes jobs
 * left with no trigger. load rebuilds both maps from rows due within a three-day window, and the
 * schedule methods insert a job with one trigger and register runtimes only after their
 * transaction commits. fire locks the trigger row, detects a firing by another server, runs the
 * trigger and stores the outcome. A read/write lock lets schedule calls run together (read lock)
 * while keeping them apart from init, load and archive passes (write lock).
 */
package ru.seltevo.oss.kernel.job.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.worker.Commitable;

/**
 * Implements Runnable so the scheduler's executor can call run for the periodic archive pass.
 */
class JobStore
		implements Runnable
{
	private static final Logger logger = Logger.getLogger( JobStore.class );

	private final JobScheduler jobScheduler;
	/**
	 * Prefix for every table name this store uses.
	 */
	final String name;
	/**
	 * When greater than zero it is appended to each table name, so stores of different modules use
	 * separate tables.
	 */
	final int moduleId;
	private final String jobTableName;
	private final String jobTriggerTableName;
	private final DefaultServerSetup setup;
	/**
	 * Read side is taken by schedule and its commit callbacks, write side by init, run and load.
	 */
	private final Lock readLock, writeLock;

	/**
	 * Job runtimes keyed by job row id; concurrent maps because commit callbacks update them while
	 * other threads hold the read lock too.
	 */
	private final ConcurrentMap<Long, JobRuntime> jobMap = new ConcurrentHashMap<Long, JobRuntime>();
	/**
	 * Trigger runtimes keyed by trigger row id; each one keeps the JobRuntime it was first created
	 * with.
	 */
	private final ConcurrentMap<Long, JobTriggerRuntime> jobTriggerMap = new ConcurrentHashMap<Long, JobTriggerRuntime>();

	public JobStore( DefaultServerSetup setup, JobScheduler jobScheduler, String name, int moduleId )
	{
		super();
		this.jobScheduler = jobScheduler;
		this.setup = setup;
		this.name = name;
		this.moduleId = moduleId;
		// For example name "abc" gives "abc_job" with moduleId 0 and "abc_job_5" with moduleId 5.
		this.jobTableName = name + "_job" + ( moduleId > 0 ? "_" + moduleId : "" );
		this.jobTriggerTableName = name + "_job_trigger" + ( moduleId > 0 ? "_" + moduleId : "" );
		ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
		this.readLock = lock.readLock();
		this.writeLock = lock.writeLock();

		// Tables must exist before the archive pass below queries them.
		init();

		// The executor's first run comes ten minutes from now, so the direct call below does the
		// first archive pass on the constructing thread.
		jobScheduler.scheduledExecutorService.scheduleWithFixedDelay( this, 10, 10, TimeUnit.MINUTES );
		this.run();
	}

	/**
	 * Creates either table only if it is missing; any failure is logged and swallowed, so
	 * construction continues either way.
	 */
	private void init()
	{
		writeLock.lock();
		try
		{
			final Connection con = setup.getDBConnectionFromPool();
			try
			{
				if( !ServerUtils.tableExists( con, jobTableName ) )
				{
					final Statement stmt = con.createStatement();
					// The (group, name) index serves the group-and-name lookup in updateJob;
					// version starts at 1 for rows that don't set it.
					stmt.executeUpdate( "CREATE TABLE `" + jobTableName + "` ("
							+ " `id` bigint(20) NOT NULL AUTO_INCREMENT,"
							+ " `group` varchar(255) DEFAULT NULL,"
							+ " `name` varchar(255) DEFAULT NULL,"
							+ " `className` varchar(255) NOT NULL,"
							+ " `persistent` tinyint(4) NOT NULL DEFAULT '0',"
							+ " `concurrent` tinyint(4) NOT NULL DEFAULT '0',"
							+ " `params` text,"
							+ " `version` bigint(20) NOT NULL DEFAULT '1',"
							+ " PRIMARY KEY (`id`),"
							+ " KEY `name` (`group`,`name`)"
							+ ")" );
					stmt.close();
				}
				if( !ServerUtils.tableExists( con, jobTriggerTableName ) )
				{
					final Statement stmt = con.createStatement();
					// The persistent column may be NULL, which loadImpl reads as inheriting the
					// job's persistent flag; the time index supports loadImpl's range filter.
					stmt.executeUpdate( "CREATE TABLE `" + jobTriggerTableName + "` ("
							+ " `id` bigint(20) NOT NULL AUTO_INCREMENT,"
							+ " `jobId` bigint(20) NOT NULL,"

							+ " `timeFromMillis` bigint(20) NOT NULL,"
							+ " `timeToMillis` bigint(20) NOT NULL,"
							+ " `persistent` tinyint(4) DEFAULT NULL,"

							+ " `type` int(11) NOT NULL,"
							+ " `data` blob,"

							+ " `fireTimePrevMillis` bigint(20) NOT NULL DEFAULT '0',"
							+ " `fireTimeNextMillis` bigint(20) NOT NULL DEFAULT '0',"
							+ " `fireCount` bigint(20) NOT NULL DEFAULT '0',"
							+ " `version` bigint(20) NOT NULL DEFAULT '0',"

							+ " PRIMARY KEY (`id`,`jobId`),"
							+ " KEY `job` (`jobId`),"
							+ " KEY `time` (`timeFromMillis`,`timeToMillis`)"
							+ ")" );
					stmt.close();
				}
			}
			finally
			{
				ServerUtils.closeConnection( con );
			}
		}
		catch( Exception ex )
		{
			logger.error( ex.getMessage(), ex );
		}
		finally
		{
			writeLock.unlock();
		}
	}

	/**
	 * Autocommit is turned off so moveHistory's copies and deletes are committed together by its
	 * single commit; errors are only logged.
	 */
	@Override
	public void run()
	{
		writeLock.lock();
		try
		{
			final Connection con = setup.getDBConnectionFromPool();
			try
			{
				con.setAutoCommit( false );
				moveHistory( con );
			}
			finally
			{
				ServerUtils.closeConnection( con );
			}
		}
		catch( Exception ex )
		{
			logger.error( ex.getMessage(), ex );
		}
		finally
		{
			writeLock.unlock();
		}
	}

	/**
	 * Archives finished triggers in one transaction: each is copied with its job's columns into
	 * the log table, then deleted, and finally jobs without any trigger are removed.
	 */
	private void moveHistory( final Connection con ) throws SQLException
	{
		final Date date = new Date();
		// The log table name comes from ServerUtils.getMonthTableName applied to the base name and
		// the current date, so the target table changes with that date.
		final String jobLogTableName = ServerUtils.getMonthTableName( name + "_job_log" + ( moduleId > 0 ? "_" + moduleId : "" ), date );
		if( !ServerUtils.tableExists( con, jobLogTableName ) )
		{
			Statement stmt = con.createStatement();
			stmt.executeUpdate( " CREATE TABLE `" + jobLogTableName + "` ("
					+ " `id` bigint(20) NOT NULL AUTO_INCREMENT,"

					+ " `jobId` bigint(20) NOT NULL,"
					+ " `group` varchar(255) DEFAULT NULL,"
					+ " `name` varchar(255) DEFAULT NULL,"
					+ " `className` varchar(255) NOT NULL,"
					+ " `concurrent` tinyint(4) NOT NULL,"
					+ " `params` text,"

					+ " `jobTriggerId` bigint(20) NOT NULL,"
					+ " `timeFromMillis` bigint(20) NOT NULL,"
					+ " `timeToMillis` bigint(20) NOT NULL,"
					+ " `persistent` tinyint(4) NOT NULL,"

					+ " `type` tinyint(4) NOT NULL,"
					+ " `data` varchar(255) DEFAULT NULL,"

					+ " `fireTimePrevMillis` bigint(20) NOT NULL,"
					+ " `fireTimeNextMillis` bigint(20) NOT NULL,"
					+ " `fireCount` bigint(20) NOT NULL,"

					+ " PRIMARY KEY (`id`),"
					+ " KEY `job` (`jobId`),"
					+ " KEY `trigger` (`jobTriggerId`),"
					+ " KEY `jobName` (`group`,`name`)"
					+ ")" );
			stmt.close();
		}

		// LEFT JOIN copies a trigger row even when its job row is missing; the job columns then
		// come back as NULL.
		final PreparedStatement insertPS = con.prepareStatement(
				"INSERT INTO "
						+ jobLogTableName
						+ " (jobId, `group`, `name`, className, concurrent, params, jobTriggerId,"
						+ " timeFromMillis, timeToMillis, persistent, type, data, fireTimePrevMillis, fireTimeNextMillis, fireCount)"
						+ " SELECT job.id, job.`group`, job.`name`, job.className, job.concurrent, job.params,"
						+ " trggr.id, trggr.timeFromMillis, trggr.timeToMillis, trggr.persistent, trggr.type, trggr.data, trggr.fireTimePrevMillis, trggr.fireTimeNextMillis, trggr.fireCount"
						+ " FROM " + jobTriggerTableName + " as trggr LEFT JOIN " + jobTableName + " as job ON trggr.jobId=job.id"
						+ " WHERE trggr.id=?" );

		final PreparedStatement deletePS = con.prepareStatement( "DELETE FROM " + jobTriggerTableName + " WHERE id=?" );
		PreparedStatement ps;

		// A timeToMillis of 0 marks an open-ended trigger that is never archived. A persistent
		// trigger qualifies once its last fire reached the end (end 1000, previous fire 1000); a
		// non-persistent one qualifies once its end is before now. FOR UPDATE holds the rows until
		// the commit below.
		ps = con.prepareStatement(
				"SELECT id FROM " + jobTriggerTableName
						+ " WHERE timeToMillis!=0 AND ((persistent>0 AND timeToMillis<=fireTimePrevMillis) OR (persistent=0 AND timeToMillis<?)) FOR UPDATE" );
		ps.setLong( 1, date.getTime() );
		final ResultSet rs = ps.executeQuery();
		while( rs.next() )
		{
			final long id = rs.getLong( 1 );

			// Copy first, then delete, so a trigger row leaves the table only after it is in the
			// log.
			insertPS.setLong( 1, id );
			insertPS.executeUpdate();

			deletePS.setLong( 1, id );
			deletePS.executeUpdate();
		}

		rs.close();
		ps.close();
		insertPS.close();
		deletePS.close();

		// Also removes jobs whose last triggers were archived just above, since the same
		// transaction sees those deletes.
		ps = con.prepareStatement(
				"DELETE job.* FROM " + jobTableName
						+ " as job LEFT JOIN " + jobTriggerTableName + " as trggr ON trggr.jobId=job.id"
						+ " WHERE trggr.id IS NULL" );
		ps.executeUpdate();
		ps.close();

		// Nothing above is visible to other connections until this commit.
		con.commit();
	}

	/**
	 * Reuses the runtime cached for the id or creates one, resolving the class by name both times;
	 * on ClassNotFoundException a new job is not put into the map.
	 */
	private JobRuntime updateJobRuntime( Long jobId, String className,
			boolean persistent, boolean concurrent,
			ParameterMap params, String paramsString, long version )
			throws ClassNotFoundException
	{
		JobRuntime jobRuntime;
		jobRuntime = jobMap.get( jobId );
		if( jobRuntime == null )
		{
			final Class<?> jobClass = Class.forName( className );
			jobRuntime = new JobRuntime( jobScheduler, jobId );
			jobRuntime.setJob( jobClass, persistent, concurrent, params, paramsString, version );
			// Put only after setJob, so readers of the map never get an unconfigured runtime.
			jobMap.put( jobId, jobRuntime );
		}
		else
		{
			final Class<?> jobClass = Class.forName( className );
			jobRuntime.setJob( jobClass, persistent, concurrent, params, paramsString, version );
		}
		return jobRuntime;
	}

	/**
	 * Same reuse-or-create pattern for triggers; jobStore is passed explicitly because the
	 * anonymous Commitable in scheduleImpl calls it with JobStore.this.
	 */
	private JobTriggerRuntime updateJobTriggerRuntime(
			JobStore jobStore, JobRuntime jobRuntime, Long jobTriggerId,
			long timeFromMillis, long timeToMillis,
			boolean persistent, short type, String data,
			long fireTimePrevMillis, long fireTimeNextMillis, long fireCount, long version )
			throws ClassNotFoundException
	{
		JobTriggerRuntime jobTriggerRuntime;
		jobTriggerRuntime = jobTriggerMap.get( jobTriggerId );
		if( jobTriggerRuntime == null )
		{
			jobTriggerRuntime = new JobTriggerRuntime( jobScheduler, jobStore, jobTriggerId, jobRuntime );
			jobTriggerRuntime.setTrigger( timeFromMillis, timeToMillis, persistent, type, data, fireTimePrevMillis, fireTimeNextMillis, fireCount, version );
			jobTriggerMap.put( jobTriggerId, jobTriggerRuntime );
		}
		else
		{
			// An existing trigger runtime gets new times and counters but keeps its original
			// JobRuntime.
			jobTriggerRuntime.setTrigger( timeFromMillis, timeToMillis, persistent, type, data, fireTimePrevMillis, fireTimeNextMillis, fireCount, version );
		}
		return jobTriggerRuntime;
	}

	/**
	 * The write lock keeps schedule registrations out while the maps are rebuilt; the connection
	 * only reads and is never committed here.
	 */
	public void load()
	{
		writeLock.lock();
		try
		{
			final Connection con = setup.getDBConnectionFromPool();
			try
			{
				con.setAutoCommit( false );
				loadImpl( con );
			}
			finally
			{
				ServerUtils.closeConnection( con );
			}
		}
		catch( Exception ex )
		{
			logger.error( ex.getMessage(), ex );
		}
		finally
		{
			writeLock.unlock();
		}
	}

	// загружаем данные не далее, чем за 3 дня
	private long fetchPeriodMillis()
	{
		return TimeUnit.DAYS.toMillis( 3 );
	}

	private void loadImpl( final Connection con ) throws SQLException, ClassNotFoundException
	{
		// Ids seen in this pass; anything cached but absent from them is pruned afterwards.
		final Set<Long> existsJobIds = new HashSet<Long>();
		final Set<Long> existsTriggerIds = new HashSet<Long>();

		final long millis = System.currentTimeMillis();
		// Conditions on trigger columns reject the NULLs of a LEFT JOIN, so jobs without triggers
		// yield no rows. A row is kept when the trigger starts before now plus the fetch window,
		// and is open-ended or else has not fired up to its end and is persistent or still ends in
		// the future. A trigger starting four days from now is skipped until a later load.
		final PreparedStatement ps = con.prepareStatement(
				"SELECT job.id, job.className, job.persistent, job.concurrent, job.params, job.version,"
						+ " trggr.id, trggr.timeFromMillis, trggr.timeToMillis, trggr.persistent, trggr.type, trggr.data, trggr.fireTimePrevMillis, trggr.fireTimeNextMillis, trggr.fireCount, trggr.version"
						+ " FROM " + jobTableName + " as job LEFT JOIN " + jobTriggerTableName + " as trggr ON trggr.jobId=job.id"
							+ " WHERE (trggr.timeFromMillis=0 OR trggr.timeFromMillis<?) AND (trggr.timeToMillis=0 OR ((job.persistent>0 OR trggr.persistent>0 OR trggr.timeToMillis>?)"
							+ " AND trggr.timeToMillis>trggr.fireTimePrevMillis))" );
		ps.setLong( 1, millis + fetchPeriodMillis() );
		ps.setLong( 2, millis );
		final ResultSet rs = ps.executeQuery();
		while( rs.next() )
		{
			try
			{
				Long jobId;
				JobRuntime jobRuntime;
				{
					jobId = rs.getLong( 1 );
					final String className = rs.getString( 2 );
					final boolean persistent = rs.getBoolean( 3 );
					final boolean concurrent = rs.getBoolean( 4 );
					final String params = rs.getString( 5 );
					final long version = rs.getLong( 6 );

					// Params are kept only as the stored string; no ParameterMap is passed.
					jobRuntime = updateJobRuntime( jobId, className, persistent, concurrent, null, params, version );

					existsJobIds.add( jobId );
				}
				{
					final Long jobTriggerId = rs.getLong( 7 );
					final long timeFromMillis = rs.getLong( 8 );
					final long timeToMillis = rs.getLong( 9 );
					boolean persistent = rs.getBoolean( 10 );
					// getBoolean returns false for SQL NULL, so wasNull is what tells a NULL
					// column, which takes the job's flag, from an explicit false.
					if( rs.wasNull() )
						persistent = jobRuntime.isPersistent();
					final short type = rs.getShort( 11 );
					final String data = rs.getString( 12 );
					final long fireTimePrevMillis = rs.getLong( 13 );
					final long fireTimeNextMillis = rs.getLong( 14 );
					final long fireCount = rs.getLong( 15 );
					final long version = rs.getLong( 16 );

					updateJobTriggerRuntime( this, jobRuntime, jobTriggerId, timeFromMillis, timeToMillis, persistent, type, data, fireTimePrevMillis, fireTimeNextMillis,
							fireCount, version );

					existsTriggerIds.add( jobTriggerId );
				}
			}
			catch( Exception ex )
			{
				logger.error( ex.getMessage(), ex );
			}
		}
		rs.close();
		ps.close();

		// обрабатываем обработчики, которых больше нет в списке загруженных
		{
			Iterator<Map.Entry<Long, JobTriggerRuntime>> iter = jobTriggerMap.entrySet().iterator();
			while( iter.hasNext() )
			{
				final Map.Entry<Long, JobTriggerRuntime> e = iter.next();
				final Long id = e.getKey();
				final JobTriggerRuntime triggerRuntime = e.getValue();
				// A trigger is also dropped when its job id was not seen, even if its own id was.
				if( !existsTriggerIds.contains( id ) || !existsJobIds.contains( triggerRuntime.jobRuntime.id ) )
				{
					// Cancel before removal so the dropped runtime stops firing.
					triggerRuntime.cancel();
					iter.remove();
				}
			}
		}
		// обрабатываем задачи, которых больше нет в списке загруженных
		{
			final Iterator<Map.Entry<Long, JobRuntime>> iter = jobMap.entrySet().iterator();
			while( iter.hasNext() )
			{
				final Map.Entry<Long, JobRuntime> e = iter.next();
				final Long id = e.getKey();
				if( !existsJobIds.contains( id ) )
				{
					// Job runtimes are only removed from the map; no cancel is called on them.
					iter.remove();
				}
			}
		}
	}

	/** @return время следующего выполнения. 0 - не нужно больше выполнять и -1 - кто-то выполнил на другом сервере. */
	public long fire( ServerContext context, JobTriggerRuntime triggerRuntime, long millis ) throws Exception
	{
		// Runs inside the caller's ServerContext transaction and commits through context.commit,
		// which releases the row locks taken here and in fireImpl.
		final Connection con = context.getConnection();

		long timeTo = 0;

		// FOR UPDATE serializes servers firing the same trigger: the second waits for the first to
		// commit and then sees the updated fireTimePrevMillis.
		PreparedStatement ps = con.prepareStatement(
				"SELECT timeToMillis, fireTimePrevMillis, fireTimeNextMillis, fireCount, version FROM "
						+ jobTriggerTableName + " WHERE id=? FOR UPDATE" );
		ps.setLong( 1, triggerRuntime.id );
		final ResultSet rs = ps.executeQuery();
		if( rs.next() )
		{
			timeTo = rs.getLong( 1 );

			final long fireTimePrevMillis = rs.getLong( 2 );
			// Example: this server fires for millis 1000 while another already stored 1000 as the
			// previous fire; the local runtime is synced with the stored counters and nothing
			// runs.
			if( fireTimePrevMillis >= millis )
			{
				logger.debug( "JobTrigger fired on other application" );
				final long fireTimeNextMillis = rs.getLong( 3 );
				final long fireCount = rs.getLong( 4 );
				final long version = rs.getLong( 5 );
				ps.close();
				triggerRuntime.setTrigger( fireTimePrevMillis, fireTimeNextMillis, fireCount, version );
				return -1;
			}
		}
		else
		{
			// The row was archived or deleted, so the trigger is reported as finished.
			rs.close();
			ps.close();
			logger.info( "JobTrigger not exist" );
			return 0;
		}
		rs.close();
		ps.close();

		// The job runs while the trigger row is still locked.
		long result = fireImpl( con, triggerRuntime, millis );

		// A positive result stores the next fire time. Otherwise timeToMillis is set to millis,
		// equal to the new fireTimePrevMillis, which makes the row match the archive condition on
		// the next pass.
		if( result > 0 )
		{
			ps = con.prepareStatement( "UPDATE " + jobTriggerTableName
					+ " SET fireTimePrevMillis=?, fireTimeNextMillis=?, fireCount=fireCount+1 WHERE id=? AND (@fireCount:=fireCount) IS NOT NULL" );
			ps.setLong( 1, millis );
			ps.setLong( 2, result );
			ps.setLong( 3, triggerRuntime.id );
			ps.executeUpdate();
		}
		else
		{
			ps = con.prepareStatement( "UPDATE " + jobTriggerTableName
					+ " SET timeToMillis=?, fireTimePrevMillis=?, fireTimeNextMillis=?, fireCount=fireCount+1 WHERE id=? AND (@fireCount:=fireCount) IS NOT NULL" );
			ps.setLong( 1, millis );
			ps.setLong( 2, millis );
			ps.setLong( 3, result );
			ps.setLong( 4, triggerRuntime.id );
			ps.executeUpdate();
		}
		ps.close();

		context.commit();

		return result;
	}

	/**
	 * Row locks taken here stay held until the caller commits.
	 */
	private long fireImpl( final Connection con, JobTriggerRuntime triggerRuntime, long millis ) throws Exception
	{
		PreparedStatement ps;

		// лочим задачу, чтобы задание без параллельного запуска выполнялось только одним
		if( !triggerRuntime.jobRuntime.isConcurrent() )
		{
			// The selected row is fetched only to take its lock; for a job that does not allow
			// concurrent runs, another server firing any trigger of the same job blocks here until
			// this transaction commits.
			ps = con.prepareStatement( "SELECT * FROM " + jobTableName + " WHERE id=? FOR UPDATE" );
			ps.setLong( 1, triggerRuntime.jobRuntime.id );
			final ResultSet rs = ps.executeQuery();
			rs.next();
			rs.close();
			ps.close();
		}

		return triggerRuntime.fire( millis );
	}

	/**
	 * Returns the cached runtime if present, otherwise builds it from the job row; returns null
	 * when no row has that id.
	 */
	private JobRuntime getJobRuntime( Connection con, Long id ) throws SQLException, ClassNotFoundException
	{
		JobRuntime result = jobMap.get( id );
		if( result != null )
			return result;

		PreparedStatement ps = con.prepareStatement(
				"SELECT job.id, job.className, job.persistent, job.concurrent, job.params, job.version FROM " + jobTableName
						+ " as job WHERE job.id=?" );
		ps.setLong( 1, id );
		final ResultSet rs = ps.executeQuery();
		if( rs.next() )
		{
			final String className = rs.getString( 2 );
			final boolean persistent = rs.getBoolean( 3 );
			final boolean concurrent = rs.getBoolean( 4 );
			final String params = rs.getString( 5 );
			final long version = rs.getLong( 6 );
			result = updateJobRuntime( id, className, persistent, concurrent, null, params, version );
		}
		rs.close();
		ps.close();

		return result;
	}

	/**
	 * Upserts a job keyed by group and name. The update always bumps version, so a matched row
	 * always counts as affected and zero means no such row, which leads to an insert with version
	 * 1.
	 */
	private long updateJob( Connection con,
			String group, String name,
			String className,
			boolean persistent, boolean concurrent,
			String params )
			throws SQLException, BGException, ClassNotFoundException
	{
		long jobId;
		long version;
		PreparedStatement ps = con.prepareStatement(
				"UPDATE " + jobTableName
						+ " SET className=?, persistent=?, concurrent=?, params=?, version=version+1 WHERE group=? AND name=? AND (@id:=id) IS NOT NULL AND (@version:=version) IS NOT NULL" );
		ps.setString( 1, className );
		ps.setBoolean( 2, persistent );
		ps.setBoolean( 3, concurrent );
		ps.setString( 4, params );
		ps.setString( 5, group );
		ps.setString( 6, name );
		if( ps.executeUpdate() == 0 )
		{
			ps.close();
			ps = con.prepareStatement( "INSERT INTO " + jobTableName
					+ " (group, name, className, persistent, concurrent, params, version) VALUES (?,?,?,?,?,?,1)",
					Statement.RETURN_GENERATED_KEYS );
			ps.setString( 1, group );
			ps.setString( 2, name );
			ps.setString( 3, className );
			ps.setBoolean( 4, persistent );
			ps.setBoolean( 5, concurrent );
			ps.setString( 6, params );
			ps.executeUpdate();
			jobId = ServerUtils.lastInsertId( ps );
			version = 1;
			ps.close();
		}
		else
		{
			ps.close();

			ps = con.prepareStatement( "SELECT @id, @version" );
			final ResultSet rs = ps.executeQuery();
			// Throws BGException if the session variables yield no row.
			if( !rs.next() )
			{
				rs.close();
				ps.close();
				throw new BGException( "\u0420\u2014\u0420\u00b0\u0420\u0491\u0420\u00b0\u0421\u2021\u0420\u00b0 \u0420\u0405\u0420\u00b5 \u0420\u0405\u0420\u00b0\u0420\u2116\u0420\u0491\u0420\u00b5\u0420\u0405\u0420\u00b0" );
			}
			jobId = rs.getLong( 1 );
			version = rs.getLong( 2 );
			rs.close();
			ps.close();
		}
		return jobId;
	}

	/** @return jobId */
	private long updateJob( Connection con,
			long jobId,
			String className,
			boolean persistent, boolean concurrent,
			String params )
			throws SQLException, BGException, ClassNotFoundException
	{
		// A jobId of zero or less inserts a new job and returns its generated key; a positive id
		// updates that row, and zero affected rows throws BGException.
		PreparedStatement ps;

		if( jobId <= 0 )
			ps = con.prepareStatement( "INSERT INTO " + jobTableName
					+ " (className, persistent, concurrent, params, version) VALUES (?,?,?,?,1)",
					Statement.RETURN_GENERATED_KEYS );
		else
		{
			ps = con.prepareStatement(
					"UPDATE " + jobTableName
							+ " SET className=?, persistent=?, concurrent=?, params=?, version=version+1 WHERE id=? AND (@version:=version) IS NOT NULL" );
			// Parameter 5 only exists in the UPDATE form, so it is bound here before the shared
			// ones.
			ps.setLong( 5, jobId );
		}
		ps.setString( 1, className );
		ps.setBoolean( 2, persistent );
		ps.setBoolean( 3, concurrent );
		ps.setString( 4, params );
		if( ps.executeUpdate() == 0 )
		{
			ps.close();
			throw new BGException( "\u0417\u0430\u0434\u0430\u0447\u0430 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u0430!" );
		}
		else
		{
			long version = 1;
			if( jobId > 0 )
			{
				ps.close();
				ps = con.prepareStatement( "SELECT @version" );
				final ResultSet rs = ps.executeQuery();
				if( rs.next() )
					version = rs.getLong( 1 );
				ps.close();
			}
			else
			{
				jobId = ServerUtils.lastInsertId( ps );
				ps.close();
			}
		}

		return jobId;
	}

	private long updateJobTrigger( Connection con,
			long jobId,
			long jobTriggerId, long timeFromMillis, long timeToMillis,
			boolean persistent,
			short type, String data )
			throws SQLException, BGException, ClassNotFoundException
	{
		// Updates the given trigger and captures its counters in session variables; if no row
		// matched, the id is reset to 0 so the insert below still returns a valid id.
		if( jobTriggerId > 0 )
		{
			PreparedStatement ps = con.prepareStatement( "UPDATE " + jobTriggerTableName
					+ " SET timeFromMillis=?, timeToMillis=?, persistent=?, type=?, data=?, version=version+1 WHERE id=? AND (@version:=version) IS NOT NULL"
					+ " AND (@fireTimePrevMillis:=fireTimePrevMillis) IS NOT NULL AND (@fireTimeNextMillis:=fireTimeNextMillis) IS NOT NULL AND (@fireCount:=fireCount) IS NOT NULL" );
			ps.setLong( 1, timeFromMillis );
			ps.setLong( 2, timeToMillis );
			ps.setBoolean( 3, persistent );
			ps.setInt( 4, type );
			ps.setString( 5, data );
			ps.setLong( 6, jobTriggerId );
			if( ps.executeUpdate() == 0 )
				jobTriggerId = 0;
			ps.close();
		}
		if( jobTriggerId <= 0 )
		{
			// New triggers start with fireCount 0 and version 1; the fire-time columns take the
			// table default of 0.
			PreparedStatement ps = con.prepareStatement( "INSERT INTO " + jobTriggerTableName
					+ " (jobId, timeFromMillis, timeToMillis, persistent, type, data, fireCount, version) VALUES (?,?,?,?,?,?,0,1)",
					Statement.RETURN_GENERATED_KEYS );
			ps.setLong( 1, jobId );
			ps.setLong( 2, timeFromMillis );
			ps.setLong( 3, timeToMillis );
			ps.setBoolean( 4, persistent );
			ps.setInt( 5, type );
			ps.setString( 6, data );
			ps.executeUpdate();
			jobTriggerId = ServerUtils.lastInsertId( ps );
			ps.close();
		}
		return jobTriggerId;
	}

	/**
	 * Schedules a repeating trigger, persistent and not concurrent, starting now with no end. Each
	 * non-blank field becomes one key=value line, for example hour "3" and minute "0" give
	 * "hour=3\nminute=0\n" as the trigger data.
	 */
	long schedule( Class<?> clazz, final ParameterMap params,
			final String year, final String month, final String dayOfMonth, final String dayOfWeek,
			final String hour, final String minute, final String second )
			throws BGException
	{
		final Lock lock = readLock;
		lock.lock();
		try
		{
			final StringBuilder sb = new StringBuilder();
			if( Utils.notBlankString( year ) )
				sb.append( "year=" ).append( year ).append( '\n' );
			if( Utils.notBlankString( month ) )
				sb.append( "month=" ).append( month ).append( '\n' );
			if( Utils.notBlankString( dayOfMonth ) )
				sb.append( "dayOfMonth=" ).append( dayOfMonth ).append( '\n' );
			if( Utils.notBlankString( dayOfWeek ) )
				sb.append( "dayOfWeek=" ).append( dayOfWeek ).append( '\n' );
			if( Utils.notBlankString( hour ) )
				sb.append( "hour=" ).append( hour ).append( '\n' );
			if( Utils.notBlankString( minute ) )
				sb.append( "minute=" ).append( minute ).append( '\n' );
			if( Utils.notBlankString( second ) )
				sb.append( "second=" ).append( second ).append( '\n' );
			return scheduleImpl( clazz, params, true, false, System.currentTimeMillis(), 0, TRIGGER_TYPE_CRON, sb.toString() );
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Schedules a one-shot trigger at millis, persistent and not concurrent, with no end time.
	 */
	long schedule( Class<?> clazz, final ParameterMap params, long millis ) throws BGException
	{
		final Lock lock = readLock;
		lock.lock();
		try
		{
			return scheduleImpl( clazz, params, true, false, millis, 0, TRIGGER_TYPE_DIRECT, null );
		}
		finally
		{
			lock.unlock();
		}
	}

	public void cancel( long jobId )
	{

	}

	/**
	 * Values stored in the trigger table's type column.
	 */
	private static final short TRIGGER_TYPE_DIRECT = 0;
	private static final short TRIGGER_TYPE_CRON = 1;

	/**
	 * Uses the caller's ServerContext connection when present, registering runtimes only after
	 * that transaction commits; otherwise it uses its own pooled connection with autocommit off,
	 * commits it itself and closes it in finally.
	 */
	private long scheduleImpl( Class<?> clazz, final ParameterMap params,
			final boolean persistent, final boolean concurrent, final long timeFromMillis, final long timeToMillis,
			final short triggerType, final String triggerData ) throws BGException
	{
		final ServerContext context = (ServerContext)ServerContext.get();
		final Connection con;
		if( context != null )
			con = context.getConnection();
		else
			con = setup.getDBConnectionFromPool();

		try
		{
			if( context == null )
				con.setAutoCommit( false );

			// Retries at most ten times, and only on SQLState 40001 without a context, since with
			// a context the transaction belongs to the caller; after ten such failures it throws
			// BGException.
			for( int i = 0; i < 10; i++ )
			{
				try
				{
					final Long jobId = updateJob( con, 0, clazz.getName(), persistent, concurrent, params != null ? params.toString() : null );
					final Long jobTriggerId = updateJobTrigger( con, jobId, 0, timeFromMillis, timeToMillis, persistent, triggerType, triggerData );

					// A direct trigger starting more than three days ahead is stored but not
					// registered in memory; a later load picks it up once it falls inside the
					// window.
					if( triggerType == TRIGGER_TYPE_DIRECT )
						if( System.currentTimeMillis() + fetchPeriodMillis() < timeFromMillis )
						{
							if( context == null )
								con.commit();
							return jobId;
						}

					if( context == null )
					{
						con.commit();
						// Runtimes are registered only after the commit, so the maps never hold
						// rows another connection cannot yet see.
						JobRuntime jobRuntime = this.updateJobRuntime( jobId, clazz.getName(), true, false, params, null, 1 );
						this.updateJobTriggerRuntime( this, jobRuntime, jobTriggerId, timeFromMillis, timeToMillis, persistent, triggerType, triggerData, 0, 0, 0, 1 );
					}
					else
						context.addCommitable( new Commitable()
						{
							@Override
							public void commit() throws Exception
							{
								final Lock lock = readLock;
								lock.lock();
								try
								{
									JobRuntime jobRuntime = updateJobRuntime( jobId, clazz.getName(), true, false, params, null, 1 );
									updateJobTriggerRuntime( JobStore.this, jobRuntime, jobTriggerId, timeFromMillis, timeToMillis, persistent, triggerType, triggerData, 0, 0, 0, 1 );
								}
								finally
								{
									lock.unlock();
								}
							}
						} );
					return jobId;
				}
				catch( SQLException ex )
				{
					// java.sql.SQLException: Deadlock found when trying to get lock; try restarting transaction
					// java.sql.SQLException: Lock wait timeout exceeded; try restarting transaction
					if( context == null && "40001".equals( ex.getSQLState() ) )
						continue;
					throw ex;
				}
			}
			throw new BGException( "Mysql deadlock." );
		}
		catch( Exception e )
		{
			// Every failure, including the BGException thrown above, is wrapped in a new
			// BGException.
			throw new BGException( e );
		}
		finally
		{
			if( context == null )
				ServerUtils.closeConnection( con );
		}
	}
}
