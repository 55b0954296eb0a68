package ru.seltevo.common.util;

import java.sql.Connection;

/**
 * Holder of a database connection.
 */
public interface ConnectionHolder
{
	/**
	 * Gives the database connection held by the implementation.
	 */
	public Connection getConnection();
}
