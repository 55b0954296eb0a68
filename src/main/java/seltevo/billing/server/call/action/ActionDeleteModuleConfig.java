/*
 * Removes one module_config row, chosen by config_id.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ActionDeleteModuleConfig extends ActionBase
{
	@Override
	public void doAction() throws SQLException
	{
		int config_id = getIntParameter( "config_id", 0 );
        int mid = getIntParameter( "mid", -1 );
        // A missing config_id defaults to 0 and passes this check; a missing mid (-1) ends the
        // action.
        if( config_id < 0 || mid < 0 )
			return;

		String query = "DELETE FROM module_config WHERE id=?";
        PreparedStatement ps = con.prepareStatement( query );
		ps.setInt( 1, config_id );
		ps.executeUpdate();
		ps.close();
	}
}
