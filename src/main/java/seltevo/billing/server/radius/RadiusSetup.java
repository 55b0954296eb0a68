/*
 * Configuration for one RADIUS server module, built on Setup. The constructor reads the module id
 * from processor.mid, falling back to moduleId, exits if neither gives a non-negative value, then
 * calls reloadConfig. That method merges the bundle, the global module settings (id 0) and this
 * module's settings into one map, hands it to updateData and fires a reload ActionEvent.
 */
package seltevo.billing.server.radius;

import seltevo.billing.server.processor.LC_LimitChecker;

import java.awt.event.ActionEvent;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

public class RadiusSetup extends Setup
{
	private static final Logger log = Logger.getLogger(RadiusSetup.class);

	private LC_LimitChecker limitChecker;
	private String _module;
	private int _mid = -1;

	public static RadiusSetup getSetup_2()
	{
		return (RadiusSetup) instance;
	}

	public RadiusSetup(String name)
	{
		super(name);
		_mid = this.getInt("processor.mid", this.getInt("moduleId", -1));
		if (_mid < 0)
		{
			System.out.println("ERROR: No processor.mid defined!");
			System.exit(1);
		}
		reloadConfig();
	}

	public int getModuleId()
	{
		return _mid;
	}

	public void setModule( String _module)
	{
		this._module = _module;
	}

	public String getModule()
	{
		return this._module;
	}

	public void setLimitChecker( final LC_LimitChecker limitChecker)
	{
		this.limitChecker = limitChecker;
	}

	public LC_LimitChecker getLimitChecker()
	{
		return this.limitChecker;
	}

	public void reloadConfig()
	{
		Connection con = null;
		try
		{
			con = getDBConnectionFromPool();
			Map<String,String> data = new  HashMap<String,String>();
			loadBundle(data);
			//Глобальный конфиг
			loadModuleSetup(con, 0, data);
			//Конфиг модуля
			loadModuleSetup(con, getModuleId(), data);
			updateData(data);
			
			initTrashPoolsAndCreateTableOptions();
			throwActionEvent(new ActionEvent(this, 0, "reload"));

        } catch (Exception ex)
		{
			log.error(ex.getMessage(), ex);
			// Any failure is logged and ends the reload early, so listeners get no reload event;
			// the connection is still closed in finally.
			return;
		} finally
		{
			ServerUtils.closeConnection(con);
		}
	}

	public static Setup getSetup()
	{
		return getSetup_2();
	}
}
