/*
 * Reads and writes rows of object_list_value, values grouped by param_id, each with an id and a
 * title. Each public method prepares its own statement on the connection given to the constructor,
 * and no public method throws. Any exception is printed and the method returns what it had built,
 * so an error looks like an empty result or null. getListValueFromRs maps one row for every
 * reader.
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

/**
 * Менеджер для работы с таблицей object_list_value
 * 
 *
 */
public class ListValueManager
{
	/**
	 * Shared by all methods and never closed here.
	 */
	private Connection con;
	
	private static final String TABLE_NAME = "object_list_value";
	
	public ListValueManager(Connection con)
	{
		this.con = con;
	}
	
	public Map<Integer, ListValue> getValuesMap()
	{
		// Keyed by id. A failure midway leaves the rows read so far in the map.
		Map<Integer, ListValue> result = new HashMap<Integer, ListValue>();
		
		try
		{
			String query = "SELECT * FROM "+TABLE_NAME;
			PreparedStatement ps = con.prepareStatement(query);
			ResultSet rs = ps.executeQuery();
			
			while( rs.next() )
			{
				ListValue value = getListValueFromRs(rs);
				result.put(value.getId(), value);
			}
			
			rs.close();
			ps.close();
		}
		catch (Exception e)
		{
            e.printStackTrace();
        }
		
		return result;
	}
	
	/**
	 * Возвращает значение по его коду
	 * @param id - код значения
	 */
	public ListValue getValue(int id)
	{
		// Stays null if no row has this id or the query fails. If several rows matched, the loop
		// would keep the last one.
		ListValue result = null;
		
		try
		{
			String query = "SELECT * FROM "+TABLE_NAME+" WHERE id=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, id);
			ResultSet rs = ps.executeQuery();
			
			while( rs.next() )
			{
				result = getListValueFromRs(rs);
			}
			
			rs.close();
			ps.close();
		}
		catch (Exception e)
		{
            e.printStackTrace();
        }
		
		return result;
	}
	
	/**
	 * Возвращает список всех значений для параметра
	 * @param listParamId - код параметра
	 */
	public List<ListValue> getValues(int listParamId)
	{
		List<ListValue> result = new ArrayList<ListValue>();
		
		try
		{
			// Sorted by title, so values for one parameter come back alphabetically. An unknown
			// param id gives an empty list.
			String query = "SELECT * FROM "+TABLE_NAME+" WHERE param_id=? ORDER BY title";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, listParamId);
			ResultSet rs = ps.executeQuery();
			
			while( rs.next() )
			{
				result.add(getListValueFromRs(rs));
			}
			
			rs.close();
			ps.close();
		}
		catch (Exception e)
		{
            e.printStackTrace();
        }
		
		return result;
	}
	
	/**
	 * Добавляет новое значение или обновляет имеющееся
	 * @param value - данные значения
	 */
	public void updateValue(ListValue value)
	{
		try
		{
			String query = null;
			PreparedStatement ps = null;
			// An id of zero or below means a new row. The INSERT binds param_id as its second
			// parameter, while the UPDATE binds id there and changes only the title, so an update
			// never moves a value to another parameter. For example, id 0 with title A and param 5
			// inserts (A, 5).
			if( value.getId() <= 0 )
			{
				query = "INSERT INTO "+TABLE_NAME+" (title, param_id) VALUES (?, ?)";
				ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
				ps.setInt(2, value.getParamId());
			}
			else
			{
				query = "UPDATE "+TABLE_NAME+" SET title=? WHERE id=?";
				ps = con.prepareStatement(query);
				ps.setInt(2, value.getId());
			}
			ps.setString(1, value.getTitle());
			ps.executeUpdate();
			
			// The id still holds its old value here, so this repeats the insert test. After an
			// insert, the generated key is written back into the passed object.
			if( value.getId() <= 0 ) 
				value.setId(ServerUtils.lastInsertId(ps));
			
			ps.close();
		}
		catch (Exception e)
		{
            e.printStackTrace();
        }
	}
	
	/**
	 * Deletes by id only. A missing id affects no rows and raises nothing.
	 */
	public void deleteValue(int id)
	{
		try
		{
			String query = "DELETE FROM "+TABLE_NAME+" WHERE id=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, id);
			ps.executeUpdate();
			ps.close();
		}
		catch (Exception e)
		{
            e.printStackTrace();
        }
	}
	
	/**
	 * Copies only id, param_id and title, so any other columns returned by SELECT * are ignored.
	 */
	private ListValue getListValueFromRs(ResultSet rs)
		throws SQLException
	{
		ListValue result = new ListValue();
		
		result.setId(rs.getInt("id"));
		result.setParamId(rs.getInt("param_id"));
		result.setTitle(rs.getString("title"));
		
		return result;
	}
}
