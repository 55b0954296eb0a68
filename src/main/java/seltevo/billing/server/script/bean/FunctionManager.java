/*
 * Data access for script functions. Each function is a row in script_function, and its event type
 * links live in script_function_event_type, keyed by fid. Loading a Function through
 * loadFunctionFromRS also loads its links as "mid_event" strings; saving writes the row and then
 * replaces all of its links. The functions that match a script, a module or plugin, and an event
 * are cached in a static map shared by all instances until resetFunctionCache clears it. Instance
 * methods print errors instead of throwing, and none of them commits.
 */
package seltevo.billing.server.script.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.script.common.bean.Revision;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.sql.ConnectionSet;

public class FunctionManager 
{
	protected String tableName = "";
	private Connection con = null;
	
	public FunctionManager(Connection con)
	{
		this.con = con;
		tableName = "script_function";
	}
	
	/**
	 * Rows come back ordered by title, and each row costs one extra query to load its event types.
	 */
	public List<Function> getScriptFunctions(int scriptId)
	{
		List<Function> result = new ArrayList<Function>();
		try
		{
			String query = "SELECT * FROM script_function WHERE script_id=? ORDER BY title";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, scriptId);
			ResultSet rs = ps.executeQuery();
			while(rs.next())
			{
				Function f = new Function();
				loadFunctionFromRS(rs, f);
				result.add(f);
			}
			rs.close();
			ps.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Returns null when no row matches or when the query fails.
	 */
	public Function getFunctionById(int id)
	{
		Function result = null;
		try
		{
			String query = "SELECT * FROM script_function WHERE id=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, id);
			ResultSet rs = ps.executeQuery();
			if(rs.next())
			{
				result = new Function();
				loadFunctionFromRS(rs, result);
			}
			rs.close();
			ps.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Use {@link #getFunctionById(int)}
	 */
	@Deprecated
	public Function getFunctionByID(int id)
	{
		return getFunctionById(id);
	}
	
	/**
	 * An id of "new" inserts a row and takes the generated key. Any other id is parsed as an int,
	 * with 0 if it can't be parsed, and drives an UPDATE. The caller has to commit.
	 */
	public void updateFunction(String id, Function f) 
	{
		try
		{
			String query = null;
			PreparedStatement ps = null;
			if(id.equals("new"))
			{
				query = "INSERT INTO script_function (script_id, title, code, user_id) "
						+" VALUES (?, ?, ?, ?)";
				ps = con.prepareStatement(query, PreparedStatement.RETURN_GENERATED_KEYS);
			}
			else
			{
				query = "UPDATE script_function SET script_id=?, title=?, code=?, user_id=? "
						+"WHERE id=?";
				ps = con.prepareStatement(query);
				// Parameter 5 exists only in the UPDATE form, so it is bound inside this branch.
				ps.setInt(5, Utils.parseInt(id, 0));
			}
			ps.setInt(1, f.getScriptId());
			ps.setString(2, f.getTitle());
			ps.setString(3, f.getScript());
			ps.setInt(4, f.getUserId());
			ps.executeUpdate();
			if(id.equals("new"))
				f.setId(ServerUtils.lastInsertId(ps));
			else
				f.setId(Utils.parseInt(id, 0));
	
			// change_time is not among the written columns, so its stored value is read back into
			// f.
			f.setTimeRevision(getFunctionById(f.getId()).getTimeRevision());
			ps.close();
			// Links are written after the row so that a new function's generated id is already
			// known.
			updateEventTypes(f);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Issues a delete against script_function only; no statement here touches
	 * script_function_event_type.
	 */
	public void deleteFunction(int id)
	{
		try
		{
			String query = "DELETE FROM script_function WHERE id=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, id);
			ps.executeUpdate();
			ps.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void deleteScriptFunctions(int scriptID)
	{
		try
		{
			String query = "DELETE FROM script_function WHERE script_id=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, scriptID);
			ps.executeUpdate();
			ps.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Keys look like scriptId_mid_eventId, for example script 5, mid 0, plugin 3, event 7 gives
	 * "5_p3_7", and mid 2 gives "5_2_7". Cached lists are shared instances handed to every caller.
	 */
	private static ConcurrentHashMap<String, List<Function>> functionCache = new ConcurrentHashMap<String, List<Function>>();
	public static void resetFunctionCache()
	{
		functionCache.clear();
	}
	public List<Function> getEventProcessFunctions(int scriptId, int mid, int pluginId, int eventId)
	{
		//пытаемся вытащить из кэша функции
		String midString = String.valueOf(mid);
		// The plugin form "p"+pluginId is used only when mid is 0 and pluginId is positive; it
		// matches the mid strings stored in the link table.
		if(mid==0 && pluginId>0) midString = "p"+pluginId;
		String key = scriptId+"_"+midString+"_"+eventId;
		List<Function> result = functionCache.get(key);
		if(result==null)
		{
			//если не получилось берем их из базы
			List<Function> newResult = new ArrayList<Function>();
			try
			{
				String query = "SELECT script_function.* FROM script_function, script_function_event_type"
						+" WHERE script_function.id=script_function_event_type.fid AND script_function.script_id=? AND script_function_event_type.mid=? AND script_function_event_type.event_id=?"
						+" ORDER BY script_function.id";
				PreparedStatement ps = con.prepareStatement(query);
				ps.setInt(1, scriptId);
				ps.setString(2, midString);
				ps.setInt(3, eventId);
				ResultSet rs = ps.executeQuery();
				while(rs.next())
				{
					Function f = new Function();
					loadFunctionFromRS(rs, f);
					newResult.add(f);
				}
				rs.close();
				ps.close();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				// On failure the partial list is returned without being cached, so the next call
				// queries again.
				return newResult;
			}
			//пытаемся сохранить в кэш
			result = functionCache.putIfAbsent(key, newResult);
			if(result==null) 
				//если в кэше ещё ничего не было, используем вновь вычисленные функции
				result = newResult;
		}
		return result;
	}
	
	/**
	 * Not cached and not filtered by script. It returns functions linked to an event_id that is
	 * not all digits and casts to 0. A function with several such links appears once per link.
	 */
	public List<Function> getEventProcessFunctions()
	{
		List<Function> result = new ArrayList<Function>();
		try
		{
			String query = "SELECT script_function.* FROM script_function, script_function_event_type"
						+" WHERE script_function.id=script_function_event_type.fid AND script_function_event_type.event_id NOT REGEXP '^[0-9]+$' AND CAST(script_function_event_type.event_id AS SIGNED INTEGER)=0";
			PreparedStatement ps = con.prepareStatement(query);
			ResultSet rs = ps.executeQuery();
			while(rs.next())
			{
				Function f = new Function();
				loadFunctionFromRS(rs, f);
				result.add(f);
			}
			rs.close();
			ps.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Builds strings like "p3_7" from mid "p3" and event_id "7"; f's id must already be set.
	 */
	private void loadEventTypes(Function f)
	{
		try
		{
			List<String> eventTypes = new ArrayList<String>();
			PreparedStatement ps = con.prepareStatement("SELECT mid, event_id FROM script_function_event_type WHERE fid=?");
			ps.setInt(1, f.getId());
			ResultSet rs = ps.executeQuery();
			while(rs.next())
				eventTypes.add(rs.getString(1)+"_"+rs.getString(2));
			rs.close();
			ps.close();
			f.setEventTypeIdList(eventTypes);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Deletes every link of the function and then inserts one per list entry. An entry is stored
	 * only when splitting on "_" gives exactly two parts: "p3_7" becomes mid "p3" and event "7",
	 * while "1_2_3" or "abc" is skipped. One statement is reused, with fid bound once.
	 */
	private void updateEventTypes(Function f)
	{
		try
		{
			String query = "DELETE FROM script_function_event_type WHERE fid=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, f.getId());			
			ps.executeUpdate();
			ps.close();
			query = "INSERT INTO script_function_event_type (fid, mid, event_id) VALUES (?,?,?)";
			ps = con.prepareStatement(query);
			ps.setInt(1, f.getId());
			for(String eventTypeId : f.getEventTypeIdList())
			{
				String [] mid_event = eventTypeId.split("_");
				if(mid_event.length==2)
				{
					ps.setString(2, mid_event[0]);
					ps.setString(3, mid_event[1]);
					ps.executeUpdate();
				}
			}
			ps.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void loadFunctionFromRS(ResultSet rs, Function f) throws SQLException 
	{
		// The id is set first because loadEventTypes at the end queries by it.
		f.setId(rs.getInt("id"));
		f.setScript(rs.getString("code"));
		f.setTitle(rs.getString("title"));
		f.setScriptId(rs.getInt("script_id"));
		f.setUserId(rs.getInt("user_id"));
		f.setTimeRevision(rs.getTimestamp("change_time"));
		loadEventTypes(f);
	}
	
	/**
	 * Reads only the id, author and change time, with the user's name looked up through UserMap.
	 * Returns null when no row matches or on error.
	 */
	public Revision getRevisionProperties(int id)
	{
		try
		{
			String query = "SELECT id, user_id, change_time FROM script_function WHERE id=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, id);
			ResultSet rs = ps.executeQuery();
			if(rs.next())
			{
				Revision result = new Revision();
				result.setId(rs.getInt("id"));
				result.setUserId(rs.getInt("user_id"));
				result.setUserName(UserMap.getUser(result.getUserId()).getName());
				result.setTimeRevision(rs.getTimestamp("change_time"));
				rs.close();
				ps.close();
				return result;
			}
			rs.close();
			ps.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Writes a report of one function run into a monthly log table over the trash connection. It
	 * raises an alarm when exceptions or warnings are present, and logs any failure to the given
	 * logger.
	 */
	public static void logFunctionProcess(DefaultServerSetup setup,
			ConnectionSet connectionSet, Calendar time, int contractId, String functionName, String out, String error,
			String ex, String warnings, long processTime, Logger logger)
	{
		// The buffer is sized at out plus error plus 700 characters, so both are dereferenced and
		// can't be null.
		StringBuffer report = new StringBuffer(out.length() + error.length() + 700);
		report.append("GENERATE_TIME: ");
		report.append(TimeUtils.format(time, "dd.MM.yy HH:mm:ss"));
		report.append("\nEXECUTION_STOP_TIME: ");
		report.append(TimeUtils.format(new GregorianCalendar(), "dd.MM.yy HH:mm:ss"));
		report.append("\nPROCESS_TIME: ");
		report.append(processTime);
		report.append("\n\nOUT:\n");
		report.append(out);
		// The ERROR, EXCEPTIONS and WARNINGS sections are added only when their text isn't blank.
		if(Utils.notBlankString(error))
		{ 
			report.append("\n\nERROR:\n"); 
			report.append(error);
		}
		if(Utils.notBlankString(ex))
		{
			report.append("\n\nEXCEPTIONS:\n");
			report.append(ex);
		}
		if(Utils.notBlankString(warnings))
		{
			report.append("\n\nWARNINGS:\n");
			report.append(warnings);
		}

		// The month comes from the run's time argument, not from the current clock.
		String tableName = ServerUtils.getMonthTableName("log_function_process", time.getTime());
		Connection trashCon = connectionSet.getTrashConnection(tableName, 1);
		try 
		{
			// The table is created on demand through setup.checkAndCreatePeriodicTableName when it
			// does not exist yet.
			if(!ServerUtils.tableExists(trashCon, tableName))
			{
				String query = "CREATE TABLE IF NOT EXISTS "+tableName+"( cid INT NOT NULL, "
					+" time DATETIME NOT NULL, "
					+" title VARCHAR(250) NOT NULL, "
					+" data TEXT NOT NULL, "
					+" KEY cid (cid) )";
				setup.checkAndCreatePeriodicTableName(trashCon, tableName, query);
			}
			
			String query = "INSERT INTO "+tableName+" (cid, time, title, data) VALUES (?, ?, ?, ?)";
			PreparedStatement ps = trashCon.prepareStatement(query);
			ps.setInt(1, contractId);
			ps.setTimestamp(2, TimeUtils.convertCalendarToTimestamp(time));
			ps.setString(3, functionName);
			ps.setString(4, report.toString());
			ps.executeUpdate();
			ps.close();

			// A non-blank error alone raises no alarm. The contract header is added after the
			// insert, so it appears only in the alarm text.
			if (Utils.notBlankString(ex)
					|| Utils.notBlankString(warnings))
			{
				if (contractId > 0)
				{
					ContractManager contractManager = new ContractManager(connectionSet.getConnection());
					Contract contract = contractManager.getContractById(contractId);
					contractManager.recycle();

					if (contract != null)
						report.insert(0, "Contract " + contract.getTitle() + "\n");
					else
						report.insert(0, "Contract id " + contractId + "\n");
				}
				String key = "bgbs.contract.script.error";
				long cur = System.currentTimeMillis();
				AlarmErrorMessage message = new AlarmErrorMessage(key,
						"Ошибка работы BGBS скрипта",
						report.toString());
				// AlarmSender decides from the key and the current time whether this alarm is
				// sent.
				if (AlarmSender.needAlarmSend(key, cur, 0L))
					AlarmSender.sendAlarm(message, cur);
			}
		} catch (Exception e)
		{
			logger.error(e.getMessage(), e);
		}
	}
}
