/*
 * Deletes one house from the address directory by the id request parameter, but first counts the
 * contract address parameter rows that reference it by hid and refuses with a user-facing message
 * when any exist.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;

public class ActionDeleteAddressHouse
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		// A missing id defaults to -1. Any negative id makes the action do nothing, while zero is
		// still accepted.
		int id = getIntParameter( "id", -1 );

		if( id >= 0)
		{
			String query = "SELECT count(*) FROM contract_parameter_type_2 WHERE hid=?";
			PreparedStatement ps = con.prepareStatement( query );
			ps.setInt( 1, id );
			ResultSet rs = ps.executeQuery();

			if( rs.next() && rs.getInt( 1 ) > 0 )
			{
				throw new BGMessageException( "Удаление невозможно, такой адрес используется" );
			}

			rs.close();
			ps.close();

			ps = con.prepareStatement( "DELETE FROM address_house WHERE id=?" );
			ps.setInt( 1, id );
			ps.executeUpdate();
			ps.close();
		}
	}
}
