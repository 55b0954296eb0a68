package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;

import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.pool.impl.GenericObjectPool;

import ru.seltevo.common.jmx.MBeanAttribute;

/**
 * Пул соединений с базой данных: пул объектов и источник данных над ним.
 * Registered as an MBean by DefaultServerSetup.
 */
public class DatabaseConnectionPool
{
	/** Пул соединений. */
	public final GenericObjectPool<Connection> pool;

	/** Источник данных, выдающий соединения из пула. */
	public final PoolingDataSource dataSource;

	public DatabaseConnectionPool( GenericObjectPool<Connection> pool )
	{
		this.pool = pool;
		// The data source borrows from this same pool, so its connections count in getNumActive
		// and getNumIdle.
		this.dataSource = new PoolingDataSource( pool );
	}

	/**
	 * @return all connections allowed by maxActive are borrowed (a negative maxActive means no limit)
	 */
	@MBeanAttribute(description = "All connections of the pool are in use")
	public boolean isOverload()
	{
		int maxActive = pool.getMaxActive();
		return maxActive >= 0 && pool.getNumActive() >= maxActive;
	}

	/**
	 * @return borrowed connections / maxActive (0 when there is no limit)
	 */
	@MBeanAttribute(description = "Active connections / maxActive")
	public float getLoadRatio()
	{
		int maxActive = pool.getMaxActive();
		// With 15 borrowed and maxActive 20 the ratio is 0.75. The positive-limit check also keeps
		// float division from returning Infinity or NaN.
		return maxActive > 0 ? (float)pool.getNumActive() / maxActive : 0;
	}

	@MBeanAttribute(description = "Connections in use")
	public int getNumActive()
	{
		return pool.getNumActive();
	}

	@MBeanAttribute(description = "Idle connections")
	public int getNumIdle()
	{
		return pool.getNumIdle();
	}

	@MBeanAttribute(description = "Maximum of connections in use")
	public int getMaxActive()
	{
		return pool.getMaxActive();
	}

	@MBeanAttribute(description = "Maximum of idle connections")
	public int getMaxIdle()
	{
		return pool.getMaxIdle();
	}
}
