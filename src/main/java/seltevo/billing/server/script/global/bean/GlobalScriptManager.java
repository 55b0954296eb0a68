/*
 * Reads, writes and deletes global script rows in the table named by tableName through the
 * connection set's main connection, and runs a script by id. executeGlobalScript loads the row,
 * wraps it in a ScriptInstance and runs it with GlobalScriptMachine with process logging turned
 * on, returning the run report. Database errors in these methods are printed and swallowed:
 * lookups then return null, and the list returns whatever was gathered.
 */
package seltevo.billing.server.script.global.bean;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.script.common.bean.Revision;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptInstance;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Класс для работы с глобальными BGBS скриптами
 */
public class GlobalScriptManager
{
	/**
	 * Every query in this class builds its SQL from this name, which the constructor sets to
	 * global_script.
	 */
	protected String tableName = "";

	ConnectionSet connectionSet;

	public GlobalScriptManager(ConnectionSet connectionSet)
	{
		this.connectionSet = connectionSet;
		this.tableName = "global_script";
	}

	/**
	 * Выполнение BGBS скрипта
	 * @param scriptId
	 */
	public Object executeGlobalScript(int scriptId)
	{
		// getScriptById returns null for an unknown id, and that null is passed on unchanged.
		GlobalScript gs = getScriptById(scriptId);
		GlobalScriptMachine gsm = new GlobalScriptMachine(new ScriptInstance(gs), this.connectionSet);

		// true makes the run be written to the process log and its report returned.
		return gsm.runScript(Setup.getSetup(), true);
	}

	/**
	 *  метод, получающий список скриптов
	 */
	public List<GlobalScript> getScripts()
	{
		List<GlobalScript> result = new ArrayList<GlobalScript>();
		try
		{
			String query = new StringBuilder("SELECT * FROM ").append(tableName).append(" ORDER BY title").toString();

			PreparedStatement ps = connectionSet.getConnection().prepareStatement(query);

			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				GlobalScript f = new GlobalScript();
				loadScriptFromRS(rs, f);
				result.add(f);
			}

			rs.close();
			ps.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * метод, получающий скрипт по идентификатору
	 * @param id
	 */
	public GlobalScript getScriptById(int id)
	{
		GlobalScript result = null;
		try
		{
			String query = new StringBuilder("SELECT * FROM ").append(tableName).append(" WHERE id=?").toString();

			PreparedStatement ps = connectionSet.getConnection().prepareStatement(query);
			ps.setInt(1, id);
			ResultSet rs = ps.executeQuery();

			// Only the first matching row is read; with no match the result stays null.
			if (rs.next())
			{
				result = new GlobalScript();
				loadScriptFromRS(rs, result);
			}
			rs.close();
			ps.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Kept as an alias that delegates to getScriptById.
	 */
	@Deprecated
	public GlobalScript getScriptByID(int id)
	{
		return getScriptById(id);
	}

	/**
	 * Обновление скрипта
	 * @param id
	 * @param gs
	 */
	public void updateScript(String id, GlobalScript gs)
	{
		try
		{
			String query = null;
			PreparedStatement ps = null;

			// The literal "new" inserts a row; any other value updates by parsed id, and a
			// non-numeric value such as "abc" parses to 0.
			if (id.equals("new"))
			{
				query = new StringBuilder("INSERT INTO ").append(tableName).append(" (title, script, user_id) ")
						.append(" VALUES (?, ?, ?)").toString();

				ps = connectionSet.getConnection().prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
			}
			else
			{
				query = new StringBuilder("UPDATE ").append(tableName).append(" SET title=?, script=?, user_id=? ")
						.append("WHERE id=?").toString();

				ps = connectionSet.getConnection().prepareStatement(query);
				ps.setInt(4, Utils.parseInt(id, 0));
			}

			ps.setString(1, gs.getTitle());
			ps.setString(2, gs.getScript());
			// Parameters 1 to 3 are shared by both statements; parameter 4 is set only for the
			// update.
			ps.setInt(3, gs.getUserId());
			ps.executeUpdate();
			if (id.equals("new"))
				gs.setId(ServerUtils.lastInsertId(ps));
			else
				gs.setId(Utils.parseInt(id, 0));
			
			// The row is read again so that gs carries the change_time value held by the database.
			gs.setTimeRevision(getScriptById(gs.getId()).getTimeRevision());
			ps.close();			
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * удаление скрипта
	 * @param id
	 */
	public void deleteScript(int id)
	{
		try
		{
			String query = new StringBuilder("DELETE FROM ").append(tableName).append(" WHERE id=?").toString();
			PreparedStatement ps = connectionSet.getConnection().prepareStatement(query);
			ps.setInt(1, id);
			ps.executeUpdate();
			ps.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private void loadScriptFromRS(ResultSet rs, GlobalScript f) throws SQLException
	{
		f.setId(rs.getInt("id"));
		f.setScript(rs.getString("script"));
		f.setTitle(rs.getString("title"));
		f.setUserId(rs.getInt("user_id"));
		// change_time becomes the script's revision time.
		f.setTimeRevision(rs.getTimestamp("change_time"));
	}

    /**
     * Returns the id, user, user name and change time of a script, or null when no row matches or
     * a query fails; the name is looked up in UserMap by user id.
     */
    public Revision getRevisionProperties(int id)
    {
        try
        {
            String query = new StringBuilder("SELECT id, user_id, change_time FROM ")
                    .append(tableName)
                    .append(" WHERE id=?")
                    .toString();
            PreparedStatement ps = this.connectionSet.getConnection().prepareStatement(query);

            ps.setInt(1, id);

            ResultSet rs = ps.executeQuery();
            if (rs.next())
            {
                Revision result = new Revision();

                result.setId(rs.getInt("id"));
                result.setUserId(rs.getInt("user_id"));
                result.setUserName(UserMap.getUser(result.getUserId()).getName());
                result.setTimeRevision(rs.getTimestamp("change_time"));

                // The statement and result set are closed here too, because the found row returns
                // early.
                rs.close();
                ps.close();

                return result;
            }

            rs.close();
            ps.close();
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();
        }

        return null;
    }
}
