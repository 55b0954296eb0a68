/*
 * Reads and changes module records for the billing kernel over one caller-supplied JDBC
 * connection. Module instances come from the module table, and installable packages come from
 * installed_modules. Adding a module inserts a row, lets InstallerModule set up the instance, and
 * reloads ModuleCache before starting the matching ApplicationModule under a new naming subcontext
 * named after the id. Deleting a module refuses while contracts still use it, then uninstalls the
 * instance and removes its row and its script event types. Every SQL failure surfaces as
 * BGException, except in getInstalledModules(String...), which prints the failure and returns what
 * it has.
 */
package ru.seltevo.bgbilling.kernel.module.server.bean;

import seltevo.billing.server.ApplicationModule;
import seltevo.billing.server.installer.InstallerModule;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

public class ModuleManager
{
	private static final Logger logger = Logger.getLogger(ModuleManager.class);
	
	/**
	 * Column list for getInstalledModules(String...); every name here must also be read by
	 * getInstalledModuleFromRs, or the mapping fails on a missing column.
	 */
	private static final String INSTALLED_MODULE_COLUMNS = "id, enabled, type, name, title, version, pack_client, pack_server";
	
	/**
	 * Every method runs on this connection, and nothing in the class closes it, so the caller owns
	 * its lifecycle and transaction.
	 */
	private Connection con;
	
	
	public ModuleManager(Connection conArg)
	{
		this.con = conArg;
	}
	
	
	/**
	 * A null name returns every module ordered by title; a non-null name keeps only rows whose
	 * name matches exactly. Any failure is rethrown as a BGException built without the original
	 * exception.
	 */
	public List<BGModule> getModules(String name) throws BGException
	{
		List<BGModule> result = new ArrayList<BGModule>();

		try
		{
			ResultSet rs = null;
			PreparedStatement ps = null;

			StringBuilder query = new StringBuilder();

			query.append("SELECT * FROM ");
			query.append("module");

			// This null test and the one before setString must stay in step, or the statement gets
			// an unbound or missing placeholder.
			if(name != null)
			{
				query.append(" WHERE name=?");
			}

			query.append(" ORDER BY title");

			ps = con.prepareStatement(query.toString());

			if(name != null)
				ps.setString(1, name);

			rs = ps.executeQuery();

			while(rs.next())
			{
				result.add(getModuleFromRs(rs));
			}

			ps.close();
		}
		catch(Exception ex)
		{
			throw new BGException();
		}

		return result;
	}
	
	/**
	 * Returns every module with one row named npay sorted after all the others; getModuleFromRs
	 * ignores the extra cmp column.
	 */
	public List<BGModule> getModules() throws BGException
	{
		List<BGModule> result = new ArrayList<BGModule>();

		try
		{
			ResultSet rs = null;
			PreparedStatement ps = null;

			StringBuilder query = new StringBuilder();

			query.append("SELECT *, ");
			// In MySQL, STRCMP gives 0 for an equal string and -1 or 1 otherwise, so cmp is 0 only
			// for npay and 1 for every other name; ordering by cmp DESC puts the npay row last,
			// and the order among the rest is left to the database.
			query.append(" ABS(STRCMP(name, 'npay')) AS cmp FROM ");
			query.append("module");

			query.append(" ORDER BY cmp DESC");

			ps = con.prepareStatement(query.toString());
			rs = ps.executeQuery();

			while(rs.next())
			{
				result.add(getModuleFromRs(rs));
			}

			ps.close();
		}
		catch(Exception ex)
		{
			throw new BGException(ex);
		}

		return result;
	}
	
	/**
	 * Returns null when no row has this id; if several rows matched, the loop would keep the last
	 * one.
	 */
	public BGModule getModule(int id) throws BGException
	{
		BGModule module = null;

		try
		{
			int index = 1;

			ResultSet rs = null;
			PreparedStatement ps = null;

			StringBuilder query = new StringBuilder();

			query.append("SELECT * FROM ");
			query.append("module");

			query.append(" WHERE id=?");

			ps = con.prepareStatement(query.toString());
			ps.setInt(index++, id);
			rs = ps.executeQuery();

			while(rs.next())
			{
				module = getModuleFromRs(rs);
			}

			ps.close();
		}
		catch(Exception ex)
		{
			throw new BGException(ex);
		}

		return module;
	}

	/**
	 * Keyed by module id, so a repeated id would keep only the last row read.
	 */
	public Map<Integer, BGModule> getModulesMap() throws BGException
	{
		Map<Integer, BGModule> result = new HashMap<Integer, BGModule>();

		try
		{
			ResultSet rs = null;
			PreparedStatement ps = null;

			StringBuilder query = new StringBuilder();

			query.append("SELECT * FROM ");
			query.append("module");

			ps = con.prepareStatement(query.toString());
			rs = ps.executeQuery();

			while(rs.next())
			{
				BGModule module = getModuleFromRs(rs);

				result.put(module.getId(), module);
			}

			ps.close();
		}
		catch(Exception ex)
		{
			throw new BGException(ex);
		}

		return result;
	}
	
	/**
	 * Returns the new module id. Errors from naming, or from starting the application module, are
	 * only logged, so the row and the installer setup remain even when start-up fails.
	 */
	public int addModule(BGInstalledModule module, String title, int userId) throws BGException
	{
		try
		{
			PreparedStatement ps =  null;
			
			// Refuses with a message exception while setup value 20 is set, before anything is
			// written.
			if(ServerUtils.getSetupValue(con, "20") != null)
				throw new BGMessageException("Сервер не был перезапущен после установки модуля!");
			
			ps = con.prepareStatement("INSERT INTO module SET title=?, name=?", Statement.RETURN_GENERATED_KEYS);
			
			ps.setString(1, title);
			ps.setString(2, module.getName());
			
			ps.executeUpdate();
			
			// This generated id is reused as the instance id for InstallerModule, the subcontext
			// name, and the cache lookup key.
			int mid = ServerUtils.lastInsertId(ps);
			
			InstallerModule.initModule(con, module.getName(), mid);
			
			try
			{			    
			    Context env = Setup.getEnvironment();
			    Context ctx = env.createSubcontext(String.valueOf(mid));
                
                // The cache must be reloaded before getModule(mid), otherwise the new row is not
                // in it and bgModule would be null, skipping start.
                ModuleCache.getInstance().reloadModules(con);
                BGModule bgModule = ModuleCache.getInstance().getModule(mid);
                
                ApplicationModule am = ModuleCache.getInstance().getApplicationModule(module.getName());
                
                if(am != null && bgModule != null)
                {
                    try
                    {
                        am.start(con, ctx, bgModule);
                    }
                    catch (BGException e)
                    {
                        logger.error(e.getMessage(), e);
                    }
                }
            }
			catch (NamingException e)
            {
			    logger.error(e.getMessage(), e);
            }
			
			return mid;
		}
		catch(SQLException e)
		{
			throw new BGException(e);
		}
	}
	
	/**
	 * Only the title is written; name and config_id on the passed bean are ignored.
	 */
	public void updateModule(BGModule b) throws BGException
	{
		try
		{
			PreparedStatement ps = con.prepareStatement("UPDATE module SET title=? WHERE id=?");
		
			ps.setString(1, b.getTitle());
			ps.setInt(2, b.getId());
			
			ps.executeUpdate();
			
			ps.close();
		}
		catch(SQLException e)
		{
			throw new BGException(e);
		}
	}
	
	/**
	 * The order matters: the contract check runs first, so nothing is uninstalled or deleted for a
	 * module still attached to contracts.
	 */
	public void deleteModule(BGInstalledModule module, int id) throws BGException
	{
		try
		{
			// LIMIT 1 because only the existence of one using contract matters, not how many there
			// are.
			String query = "SELECT cid FROM contract_module WHERE mid=? LIMIT 1";

			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, id);

			ResultSet rs = ps.executeQuery();

			if(rs.next())
			{
				ps.close();

				throw new BGMessageException("Невозможно удалить модуль, который добавлен к договорам. "
				+ "Удалите данный модуль из всех договоров через Групповые операции.");
			}

			rs.close();
			ps.close();

			// Runs while the module row still exists, before the DELETE below.
			InstallerModule.uninstallModuleInstance(con, module.getName(), id);
			
			query = "DELETE FROM module WHERE id=?";

			ps = con.prepareStatement(query);
			ps.setInt(1, id);

			ps.executeUpdate();
			ps.close();

			// Removes script event types bound to this module id, so none point to the deleted
			// row.
			deleteModuleEventTypes(id);
		}
		catch(SQLException e)
		{
			throw new BGException(e);
		}
	}
	
	/**
	 * Returns only the names of installed entries whose type is module or plugin, in the order the
	 * database gives.
	 */
	public List<String> getInstalledModules() throws BGException
	{
		List<String> result = new ArrayList<String>();
		
		try
		{
			String query = "SELECT name FROM installed_modules WHERE type IN ('module', 'plugin')";

			PreparedStatement ps = con.prepareStatement(query);

			ResultSet rs = ps.executeQuery();

			while(rs.next())
			{
				result.add(rs.getString(1));

			}

			rs.close();
			ps.close();
		}
		catch(Exception e)
		{
			throw new BGException(e);
		}
		
		return result;
	}
	
	/**
	 * Null or empty types mean no type filter. Otherwise each type gets its own placeholder; for
	 * example, types module and plugin build "WHERE type IN ( ?, ? )", and the loop below binds
	 * them as parameters 1 and 2. On any error, the stack trace is printed and the rows read so
	 * far are returned.
	 */
	public List<BGInstalledModule> getInstalledModules(String ... types)
	{
		List<BGInstalledModule> result = new ArrayList<BGInstalledModule>();

		try
		{
			int index = 1;
			ResultSet rs = null;
			PreparedStatement ps = null;

			StringBuilder query = new StringBuilder();

			query.append("SELECT ").append(INSTALLED_MODULE_COLUMNS).append(" FROM ").append("installed_modules");

			if(types != null && types.length > 0)
			{
				query.append(" WHERE type IN ( ");
				
				for(int i = 0; i < types.length; i++)
				{
					if(i > 0)
						query.append(", ");
					
					query.append("?");
				}
				
				query.append(" )");
			}

			query.append(" ORDER BY title");

			ps = con.prepareStatement(query.toString());

			if(types != null && types.length > 0)
			{
				for(String type : types)
				ps.setString(index++, type);
			}

			rs = ps.executeQuery();

			while(rs.next())
			{
				result.add(getInstalledModuleFromRs(rs));
			}

			ps.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return result;
	}
	
	/**
	 * Maps only id, config_id, name and title, so each query using it must select at least these
	 * columns.
	 */
	private BGModule getModuleFromRs(ResultSet rs) throws SQLException
	{
		BGModule result = new BGModule();
		
		result.setId(rs.getInt("id"));
		result.setConfigId(rs.getInt("config_id"));
		result.setName(rs.getString("name"));
		result.setTitle(rs.getString("title"));
		
		return result;
		
	}
	
	private BGInstalledModule getInstalledModuleFromRs(ResultSet rs) throws SQLException
	{
		BGInstalledModule result = new BGInstalledModule();
		
		result.setId(rs.getInt("id"));
		result.setEnabled(rs.getBoolean("enabled"));
		result.setType(rs.getString("type"));
		result.setName(rs.getString("name"));
		result.setTitle(rs.getString("title"));
		result.setVersion(rs.getString("version"));
		result.setPackageClient(rs.getString("pack_client"));
		result.setPackageServer(rs.getString("pack_server"));
		
		return result;
	}
	
	/**
	 * Declares SQLException rather than wrapping it, so the calling method's catch turns it into
	 * BGException.
	 */
	private void deleteModuleEventTypes(int id) throws SQLException
	{
		String query = "DELETE FROM script_event_type WHERE mid=?";
		
		PreparedStatement ps = con.prepareStatement(query);
		
		ps.setInt(1, id);
		ps.executeUpdate();
		
		ps.close();
	}
}
