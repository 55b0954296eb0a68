/*
 * Deletes a user group by id: first the group row, then every user_group_entry row where the group
 * is the member or the parent. It then publishes a ModulesChangedEvent with the current user's id.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.server.event.ModulesChangedEvent;

/**
 * Удалить группу
 */
public class ActionDeleteGroup
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		int id = getIntParameter( "id", -1 );

		if( id > 0 )
		{
			PreparedStatement ps = con.prepareStatement( "DELETE FROM user_group WHERE gr_code=?" );
			ps.setInt( 1, id );
			ps.executeUpdate();
			ps.close();

			String query = "DELETE FROM user_group_entry WHERE gr_code=? OR parent_gr_code=?";
			ps = con.prepareStatement( query );
			ps.setInt( 1, id );
			ps.setInt( 2, id );
			ps.executeUpdate();
			ps.close();
		}

		// This runs even when id is not positive and nothing was deleted. Delivery is deferred
		// until the transaction commits.
		context.publishAfterCommit( new ModulesChangedEvent( context.getUserId() ) );
	}
}
