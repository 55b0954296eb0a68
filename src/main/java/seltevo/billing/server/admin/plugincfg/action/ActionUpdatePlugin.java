/*
 * Saves a plugin's config and switches the plugin on or off, keeping the database and the plugin
 * manager in step. The config row is updated, or inserted if missing. If the manager holds the
 * plugin, enabling calls its config-update hook, while disabling calls its destroy hook and clears
 * the enabled column. If the manager lacks it, enabling sets the column, reloads the manager and
 * calls the new plugin's init hook. Every path except disabling an unloaded plugin ends with
 * reloadData.
 */
package seltevo.billing.server.admin.plugincfg.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.module.server.event.ModulesChangedEvent;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.kernel.plugin.server.inpoint.OnDestroyServer;
import ru.seltevo.bgbilling.kernel.plugin.server.inpoint.OnInitServer;
import ru.seltevo.bgbilling.kernel.plugin.server.inpoint.OnUpdateConfig;

public class ActionUpdatePlugin
    extends ActionBase
{

    public void doAction()
        throws SQLException, BGException
    {

// get params   
int id = getIntParameter("id", -1);
Boolean enabled = getBooleanParameter( "enabled" );
String config = getParameter( "config" );

// An id of -1 or a missing enabled value throws BGIllegalArgumentException; config itself is not
// checked.
if( id != -1 && enabled != null )
{

	PreparedStatement ps;

	String query = "UPDATE plugin_config SET config=? WHERE pid=?";
	ps = con.prepareStatement( query );
	ps.setString( 1, config );
	ps.setInt( 2, id );
	// Zero updated rows means this plugin has no config row yet, so one is inserted.
	if( ps.executeUpdate( ) == 0 )
	{
		ps.close();

		query = "INSERT INTO plugin_config SET config=?, pid=?";
		ps = con.prepareStatement( query );
		ps.setString( 1, config );
		ps.setInt( 2, id );
		ps.executeUpdate( );

		ps.close();
	}

	// A non-null result means the manager currently holds the plugin, which selects between the
	// two branches below.
	BGPluginServer plugin = BGPluginManagerServer.getManager_2( ).getPluginByUID( id );
	if( plugin != null )
	{

		if (enabled) 
		{
			// update config callback
			OnUpdateConfig p = plugin.getInvokeablePoint( OnUpdateConfig.class );
			if( p != null )
				p.onUpdateConfig( setup );
		}
		else 
		{
			// destroy server callback
			OnDestroyServer p = plugin.getInvokeablePoint( OnDestroyServer.class );
			if( p != null )
				p.onDestroyServer( );

			// disable plugin in db
			query = "UPDATE installed_modules SET enabled=? WHERE id=?";
			ps = con.prepareStatement( query );
			ps.setBoolean( 1, false );
			ps.setInt( 2, id );
			ps.executeUpdate( );
			ps.close();
		}

		// reload plugin into manager
		reloadData( );

	}
	else
	{

		// A disable request for a plugin the manager does not hold only saves the config.
		if (enabled) 
		{
			// enable plugin in db
			query = "UPDATE installed_modules SET enabled=? WHERE id=?";
			ps = con.prepareStatement( query );
			ps.setBoolean( 1, true );
			ps.setInt( 2, id );
			ps.executeUpdate( );
			ps.close();

			// reload plugin into manager
			reloadData( );
			// The manager is queried again after the reload; a null result here means the plugin
			// was not loaded and is reported as an error before any init hook runs.
			plugin = BGPluginManagerServer.getManager_2( ).getPluginByUID( id );

			// init server callback
			if( plugin == null )
				throw new BGException( "Error enable plugin." );

			OnInitServer p = plugin.getInvokeablePoint( OnInitServer.class );
			if( p != null )
				p.onInitServer( setup );
		}

	}

}
else
	throw new BGIllegalArgumentException( );

    }

	/**
	 * Re-initializes the plugin manager from this action's connection, then passes a
	 * ModulesChangedEvent with the current user id to publishAfterCommit.
	 */
	private void reloadData( )
		throws SQLException, BGException
	{

		BGPluginManagerServer.getManager_2( ).init( con );
		context.publishAfterCommit( new ModulesChangedEvent( context.getUserId( ) ) );

	}

}//public class ActionUpdatePlugin extends ActionBase
