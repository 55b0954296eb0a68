/*
 * Reads the script event log of one contract from monthly tables named
 * log_function_process_yyyyMM, picking the table by the month of the start date. Each query takes
 * a trash or slave connection from the server setup's pool and closes it through ServerUtils in a
 * finally block. Rows become ContractScriptLog beans.
 */
package seltevo.billing.server.contract.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.script.common.bean.ContractScriptLog;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.Page;

public class ContractScriptLogManager
{
	private DefaultServerSetup setup;
	
	public ContractScriptLogManager(DefaultServerSetup setup)
	{
		this.setup = setup;
	}
	
	/**
	 * Maps the cid, time, title and data columns of the current row.
	 */
	private ContractScriptLog getScriptLogFromRS(ResultSet rs) throws SQLException
	{
		ContractScriptLog result = new ContractScriptLog(  );
		result.setCid( rs.getInt( "cid" ) );
		result.setDate( rs.getTimestamp( "time" ) );
		result.setTitle( rs.getString( "title" ) );
		result.setData( rs.getString( "data" ) );
		return result;
	}
	
	public List<ContractScriptLog> getScriptLogList(int cid, Date start, Date end)
	{
		// Unpaged form, returning every matching row.
		return getScriptLogList( cid, start, end, null );
	}
	
	/**
	 * Получение списка событий для контракта в интервале времени для запуска скрипта
	 * @param cid
	 * @param start
	 * @param end
	 * @return
	 */
	public List<ContractScriptLog> getScriptLogList(int cid, Date start, Date end, Page page)
	{
		List<ContractScriptLog> result = new ArrayList<ContractScriptLog>();
		// Without a start date no table can be chosen, so an empty list is returned.
		if(start == null)
			return result;
		
		// Only the start month's table is read, so events after that month are not returned even
		// when end is later. For example, a start in month MM of year YYYY reads
		// log_function_process_YYYYMM.
		String table = new StringBuilder("log_function_process").append( TimeUtils.format( start, "_yyyyMM" ) ).toString();
		Connection con = setup.getDBTrashOrSlaveConnectionFromPool(table);
		try
		{
			// A month with no table yields an empty list instead of an SQL error.
			if( ServerUtils.tableExists( con, table ) )
			{
				StringBuffer query = new StringBuffer( "SELECT SQL_CALC_FOUND_ROWS * FROM " );
				query.append( table );
				query.append(" WHERE cid=");
				query.append(cid);
				// TO_DAYS compares whole days, so both bounds include their entire day; a null end
				// leaves the range open.
				query.append(" AND TO_DAYS(time)>=TO_DAYS('");
				query.append( TimeUtils.formatSQLDate( start ) );
				if(end != null)
				{
					query.append("') AND TO_DAYS(time)<=TO_DAYS('");
					query.append(TimeUtils.formatSQLDate( end ));
					query.append("')");
				}
				else
				{
					query.append("')");
				}
				query.append(" ORDER BY time ");
				
				// SQL_CALC_FOUND_ROWS makes MySQL keep the row count before LIMIT for the next
				// FOUND_ROWS() on this connection. That is why processFoundRows runs on the same
				// connection right after the select.
				if( page != null && page.getPageSize() > 0 )
					query.append( page.sqlLimit() );
				
				PreparedStatement ps = con.prepareStatement(query.toString(), Statement.RETURN_GENERATED_KEYS);
				ResultSet rs = ps.executeQuery();
				while(rs.next())
				{
					result.add( getScriptLogFromRS( rs ) );
				}
				rs.close();
				ps.close();
				
				if( page != null && page.getPageSize() > 0 )
					page.processFoundRows( con );
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		finally 
		{
			// Runs on every path, including SQL errors, so the pooled connection is always
			// released.
			ServerUtils.closeConnection( con );
		}
		return result;
	}
}
