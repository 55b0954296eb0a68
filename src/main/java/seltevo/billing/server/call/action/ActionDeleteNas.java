/*
 * Deletes one NAS from the module's nas table and removes its rows from the module's nas_config
 * table, then publishes NasListModifiedEvent with the module and user ids. The deletes run only
 * when both ids are positive.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.modules.call.server.event.NasListModifiedEvent;

public class ActionDeleteNas extends ActionBase
{
	@Override
	public void doAction() throws SQLException
	{
		int id = getIntParameter( "id", -1 );
        int mid = getIntParameter( "mid", -1 );
        // Both the NAS id and the module id must be positive; both default to -1 when absent.
        if( id > 0 && mid > 0 )
        {
            String query = new StringBuilder().
            append( "DELETE FROM nas_" ).append( mid ).append( " WHERE id=?" ).
            toString();
            PreparedStatement ps = con.prepareStatement( query );
            ps.setInt( 1, id );
            ps.executeUpdate();
            ps.close();

            // Config rows are matched by nas_id, so every config entry of this NAS is removed.
            query = new StringBuilder().
            append( "DELETE FROM nas_config_" ).append( mid ).append( " WHERE nas_id=?" ).
            toString();
            ps = con.prepareStatement( query );
            ps.setInt( 1, id );
            ps.executeUpdate();
            ps.close();
		}

		// Publishing runs whether or not the deletes ran; a BGException here is logged and not
		// rethrown, so the deletes stay in effect.
		try
		{
			EventProcessor.getInstance().publish( new NasListModifiedEvent( mid, userID.intValue() ) );
		}
		catch( BGException e )
		{
			log.error( e.getMessage(), e );
		}
	}
}
