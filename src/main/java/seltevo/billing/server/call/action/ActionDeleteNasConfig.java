/*
 * Deletes one row, chosen by config_id, from the module's nas_config table.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ActionDeleteNasConfig extends ActionBase
{
	@Override
	public void doAction() throws SQLException
	{
		int config_id = getIntParameter( "config_id", 0 );
        int mid = getIntParameter( "mid", -1 );
        // A missing config_id defaults to 0 and passes; a missing mid (-1) stops before any SQL.
        if( config_id < 0 || mid < 0 )
			return;

		String query = new StringBuilder().
			append( "DELETE FROM nas_config_" ).append( mid ).append( " WHERE id=?" ).
			toString();
        PreparedStatement ps = con.prepareStatement( query );
		ps.setInt( 1, config_id );
		ps.executeUpdate();
		ps.close();
	}
}
