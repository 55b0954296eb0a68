/*
 * Reads and writes rows of the object_param table through the JDBC connection given at
 * construction. Every read maps rows through getParamFromRs, which unpacks the flags byte into
 * three booleans, and updateParam packs them back with the same bit layout, so the two must change
 * together. Read methods print and swallow any exception and return whatever was collected (an
 * empty list or map, or null). Write methods wrap failures in a RuntimeException instead. Saving a
 * parameter also resets the cached parameter history map in ParamValueManager.
 */
package seltevo.billing.server.contract.object.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.server.util.ServerUtils;

public class ParamManager
{
	/**
	 * Supplied by the caller and never closed here; every method runs its statements on it.
	 */
	private Connection con;
	
	private static final String TABLE_NAME = "object_param";
	
	public ParamManager(Connection con)
	{
		this.con = con;
	}
	
	/**
	 * Возвращает список всех параметров в системе
	 * @return
	 */
	public List<ObjectParam> getParamList()
	{
		List<ObjectParam> result = new ArrayList<ObjectParam>();
		try
		{
			// Ordering by title gives callers the list already sorted for display, per the
			// database's collation.
			String query = "SELECT * FROM "+TABLE_NAME+" ORDER BY title";
			PreparedStatement ps = con.prepareStatement(query);
			ResultSet rs = ps.executeQuery();
			while(rs.next())
			{
				result.add(getParamFromRs(rs));
			}
			rs.close();
			ps.close();
		}
		catch(Exception e)
		{
			// On failure the rows read so far are still returned, so a caller cannot tell an error
			// from an empty table.
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Возвращает список параметров, разрешенных для использования у переданного типа
	 * @param typeId
	 * @return
	 */
	public List<ObjectParam> getParamList(int typeId)
	{
		List<ObjectParam> result = new ArrayList<ObjectParam>();
		try
		{
			// The typeId is matched against the parameter's own type column, not against
			// object_type_param.
			String query = "SELECT * FROM "+TABLE_NAME+" WHERE type=? ORDER BY title";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, typeId);
			ResultSet rs = ps.executeQuery();
			while(rs.next())
			{
				result.add(getParamFromRs(rs));
			}
			rs.close();
			ps.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
	
	public Map<Integer, ObjectParam> getParamMap()
	{
		Map<Integer, ObjectParam> result = new HashMap<Integer, ObjectParam>();
		try
		{
			// No ORDER BY is needed because the result is keyed by id.
			String query = "SELECT * FROM "+TABLE_NAME;
			PreparedStatement ps = con.prepareStatement(query);
			ResultSet rs = ps.executeQuery();
			while(rs.next())
			{
				ObjectParam param = getParamFromRs(rs);
				result.put(param.getId(), param);
			}
			rs.close();
			ps.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
	
	public void updateParam(ObjectParam value)
	{
		try
		{
			String query = null;
			PreparedStatement ps = null;
			
			// Bit 0x01 is history, 0x02 write, 0x04 read; for example, history plus read gives 1 +
			// 4 = 5.
			int flags = 0;
			flags = value.isHistory() ? flags + 0x01 : flags;
			flags = value.isWrite() ? flags + 0x02 : flags;
			flags = value.isRead() ? flags + 0x04 : flags;
			
			String querySet = " SET title=?, type=?, comment=?, flags=?";
			// An id of zero or less marks a new parameter: it is inserted with generated keys
			// requested, otherwise the existing row is updated.
			if(value.getId() <= 0)
			{
				query = "INSERT INTO "+TABLE_NAME + querySet;
				ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
			}
			else
			{
				query = "UPDATE "+TABLE_NAME + querySet + " WHERE id=?";
				ps = con.prepareStatement(query);
				// The id binds the fifth placeholder, the WHERE that follows the four SET
				// placeholders; the insert has no fifth.
				ps.setInt(5, value.getId());
			}
			
			ps.setString(1, value.getTitle());
			ps.setInt(2, value.getTypeId());
			ps.setString(3, value.getComment());
			// The sum is at most 7, so the cast to byte loses nothing.
			ps.setByte(4, (byte)flags);
			ps.executeUpdate();
			
			// After an insert, the generated id is written back into the passed object, so the
			// caller holds the new id.
			if(value.getId() <= 0)
				value.setId(ServerUtils.lastInsertId(ps));
			
			ps.close();
			
			// сброс кэша параметров
			ParamValueManager.resetParametersHistoryMap();
		}
		catch(Exception e)
		{
			// Unlike the read methods, a failed save is raised to the caller as an unchecked
			// exception that keeps the cause.
			throw new RuntimeException(e);
		}
	}
	
	public void deleteParam(int id)
	{
		try
		{
			// An id with no row deletes nothing and raises no error.
			String query = "DELETE FROM "+TABLE_NAME+" WHERE id=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, id);
			ps.executeUpdate();
			ps.close();
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	
	public ObjectParam getParam(int id)
	{
		// Stays null when no row has this id or the query fails.
		ObjectParam result = null;
		try
		{
			String query = "SELECT * FROM "+TABLE_NAME+" WHERE id=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, id);
			ResultSet rs= ps.executeQuery();
			if(rs.next())
				result = getParamFromRs(rs);
			rs.close();
			ps.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Reads the row the ResultSet is currently on, so the caller must already have called next().
	 */
	private ObjectParam getParamFromRs(ResultSet rs) throws SQLException
	{
		ObjectParam result = new ObjectParam();
		result.setId(rs.getInt("id"));
		result.setTitle(rs.getString("title"));
		result.setTypeId(rs.getInt("type"));
		result.setComment(rs.getString("comment"));
			
		// Example: a stored 6 gives write and read true and history false. All three bits are
		// below the sign bit, so > 0 tests them correctly.
		byte flags = rs.getByte("flags");
		result.setHistory((flags & 0x01) > 0);
		result.setWrite((flags & 0x02) > 0);
		result.setRead((flags & 0x04) > 0);
		
		return result;
	}
}
