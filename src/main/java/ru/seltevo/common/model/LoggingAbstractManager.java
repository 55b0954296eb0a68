/*
 * Extends the id-based DAO so that each delete, and each save that changes a record, also writes a
 * row to a companion table named after the managed table plus "_log". Each row records the acting
 * user, the contract id, the object id, the object's toString text and an action code (0 create, 1
 * edit, 2 delete). The log table is created the first time it is needed, behind a per-table setup
 * flag, and the same check runs before reads. Log rows can be read back, newest first, by contract
 * id or by object id.
 */
package ru.seltevo.common.model;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.UserMap;

/**
 * Расширение AbstractIdDao для логгирования
 */
public abstract class LoggingAbstractManager<B extends Id> extends AbstractIdDao<B>
{
	/**
	 * Acting user id, copied into the uid column of each log row this manager writes.
	 */
	protected int userId = 0;

	public LoggingAbstractManager(Connection con, int mid, String tableName, int userId)
	{
		// Passes a null date to the fuller constructor.
		this(con, mid, tableName, null, userId);
	}

	public LoggingAbstractManager(Connection con, int mid, String tableName, Date date, int userId)
	{
		super(con, mid, tableName, date);
		this.userId = userId;
	}

	/**
	 * MySQL-style DDL with AUTO_INCREMENT and backtick-quoted columns, handed to
	 * ServerUtils.checkTable so the log table is created when absent.
	 */
	private String getCreateLogTableQuery() {
		return new StringBuilder()
			.append("CREATE TABLE ").append(tableName).append("_log ")
			.append("( id int  NOT NULL AUTO_INCREMENT, ")
			.append(" `uid` INT  NOT NULL DEFAULT 0, ")
			.append(" `cid` INT  NOT NULL DEFAULT 0, ")
			.append(" `oid` INT  NOT NULL DEFAULT 0, ")
			.append(" `description` TEXT , ")
			.append(" `action` INT  NOT NULL DEFAULT 0, ")
			.append(" `dt` TIMESTAMP, ")
			.append("  PRIMARY KEY (`id`) )")
			.toString();
	}

	@Override
	public int delete(int id) throws BGException
	{
		// The record is read before deleting so its contract id and text can still be logged, and
		// the log insert happens before super.delete runs.
		B b = get(id);
		LogEntry le = new LogEntry();
		// 2 - удаление
		le.setAction(2);
		// Only Contractable objects carry a contract id; other objects log 0.
		le.setContractId(b instanceof Contractable ? ((Contractable)b).getContractId() : 0);
		le.setDescription(b.toString());
		le.setUserId(userId);
		le.setObjectId(b.getId());
		makeLogEntry(le);
		return super.delete(id);
	}

	@Override
	public void update(B b) throws BGException
	{
		// 1 - редактирование, 0 - создание
		int action = b.getId() > 0 ? 1 : 0;
		// The stored version is fetched before saving so the change test below can compare against
		// it; for a new object old stays null.
		B old = null;
		if(action == 1)
		{
			old = get(b.getId());
		}
		super.update(b);
		// For a new object, old is null and equals(null) is false, so a row with action 0 is
		// written only if b now has a positive id; an edit that leaves b equal to its stored
		// version writes nothing.
		if(b.getId() > 0 && !b.equals(old))
		{
			LogEntry le = new LogEntry();
			le.setAction(action);
			le.setContractId(b instanceof Contractable ? ((Contractable)b).getContractId() : 0);
			le.setDescription(b.toString());
			le.setUserId(userId);
			le.setObjectId(b.getId());
			makeLogEntry(le);
		}
	}

	private void makeLogEntry(LogEntry le) throws BGException
	{
		try
		{
			// The flag lives in the shared Setup under a key holding the table name, so the table
			// check runs once per managed table rather than on every call.
			if(!Setup.getSetup().getBoolean("created.log."+tableName, false))
			{
				ServerUtils.checkTable(con, tableName+"_log", getCreateLogTableQuery());
				Setup.getSetup().putObject("created.log."+tableName, true);
			}
			StringBuilder insertLog = new StringBuilder();
			insertLog.append("INSERT INTO ");
			insertLog.append(tableName);
			// The dt column is filled by the database clock through NOW(), not from the
			// application.
			insertLog.append("_log(dt, uid, cid, oid, description, action) VALUES(NOW(),?,?,?,?,?)");
			PreparedStatement ps = con.prepareStatement(insertLog.toString());
			ps.setInt(1, le.getUserId());
			ps.setInt(2, le.getContractId());
			ps.setInt(3, le.getObjectId());
			ps.setString(4, le.getDescription());
			ps.setInt(5, le.getAction());
			ps.executeUpdate();
			ps.close();
		}
		catch(SQLException ex)
		{
			throw new BGException(ex);
		}
	}

	public List<LogEntry> logListByCid(int cid) throws BGException
	{
		return logEntryList("cid=?", cid);
	}

	public List<LogEntry> logListByOid(int oid) throws BGException
	{
		return logEntryList("oid=?", oid);
	}

	/**
	 * The where argument must contain exactly one ? placeholder, which is bound to value.
	 */
	private List<LogEntry> logEntryList(String where, int value) throws BGException
	{
		List<LogEntry> result = new ArrayList<>();
		try
		{
			if(!Setup.getSetup().getBoolean("created.log."+tableName, false))
			{
				ServerUtils.checkTable(con, tableName+"_log", getCreateLogTableQuery());
				Setup.getSetup().putObject("created.log."+tableName, true);
			}
			StringBuilder query = new StringBuilder(100);
			query.append("SELECT * FROM ");
			query.append(tableName);
			query.append("_log WHERE ");
			query.append(where);
			query.append(" ORDER BY dt DESC");
			PreparedStatement ps = con.prepareStatement(query.toString());
			ps.setInt(1, value);
			ResultSet rs = ps.executeQuery();
			while(rs.next())
			{
				result.add(readLogEntryFromRS(rs));
			}
			rs.close();
			ps.close();
		}
		catch(SQLException ex)
		{
			throw new BGException(ex);
		}
		return result;
	}

	private LogEntry readLogEntryFromRS(ResultSet rs) throws SQLException
	{
		LogEntry le = new LogEntry();
		le.setId(rs.getInt("id"));
		le.setAction(rs.getInt("action"));
		le.setContractId(rs.getInt("cid"));
		le.setObjectId(rs.getInt("oid"));
		le.setDescription(rs.getString("description"));
		le.setUserId(rs.getInt("uid"));
		le.setDate(TimeUtils.convertTimestampToDate(rs.getTimestamp("dt")));
		// The user name is looked up through UserMap by the stored uid.
		le.setUserName(UserMap.getUser(le.getUserId()).getName());
		return le;
	}
}
