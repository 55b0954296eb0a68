package seltevo.billing.server.script.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.script.common.bean.Script;

/**
 * Reads the script directory (table script, directory type 15: id, title) on the connection given.
 * SQL errors are printed and an empty result is returned, as in FunctionManager.
 */
public class ScriptManager
{
	/**
	 * The connection is only borrowed here. This class never closes it.
	 */
	private Connection con = null;

	public ScriptManager(Connection con)
	{
		this.con = con;
	}

	/**
	 * Все сценарии справочника, по названию.
	 */
	public List<Script> getScriptList()
	{
		List<Script> result = new ArrayList<Script>();
		// Any error is printed, and the rows read before it are still returned. An error before
		// the first row gives an empty list.
		try
		{
			String query = "SELECT id, title FROM script ORDER BY title";
			PreparedStatement ps = con.prepareStatement(query);
			ResultSet rs = ps.executeQuery();
			while(rs.next())
			{
				Script script = new Script();
				script.setId(rs.getInt("id"));
				script.setTitle(rs.getString("title"));
				result.add(script);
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
	 * Сценарии справочника по коду, в порядке названий.
	 */
	public Map<Integer, Script> getScriptMap()
	{
		Map<Integer, Script> result = new LinkedHashMap<Integer, Script>();
		for(Script script : getScriptList())
		{
			// Insertion keeps the title order. If two rows share an id, the later one wins.
			result.put(script.getId(), script);
		}
		return result;
	}
}
