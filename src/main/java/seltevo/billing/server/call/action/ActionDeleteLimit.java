/*
 * Deletes limit lid in module mid together with its conditions. The ids of the limit rows for lid
 * are read first, and the conditions whose llid equals each id are deleted. Only after that are
 * the limit rows themselves removed. Reversing the order would lose the ids needed to find the
 * conditions.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;

public class ActionDeleteLimit extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		int mid = getIntParameter( "mid", -1 );
		int lid = getIntParameter( "lid", -1 );

		// Both parameters default to -1, so a request that lacks either one does nothing.
		if( mid < 0 || lid < 0 )
			return;

		String query = new StringBuilder().
			append( "DELETE FROM user_login_condition_" ).append( mid ).append( " where llid=?" ).
			toString();

		// Prepared once and reused for every limit row id selected below, one executeUpdate per
		// id.
		PreparedStatement psDeleteLoginCondition = con.prepareStatement( query );

        query = new StringBuilder().
        	append( "SELECT id FROM user_login_limit_" ).append( mid ).append( " where lid=?" ).
            toString();
        PreparedStatement ps = con.prepareStatement( query );
		ps.setInt( 1, lid );
		ResultSet rs = ps.executeQuery();

		while( rs.next() )
		{
			psDeleteLoginCondition.setInt( 1, rs.getInt( "id" ) );
			psDeleteLoginCondition.executeUpdate();
		}
		rs.close();

		// closing instruments
		ps.close();
		psDeleteLoginCondition.close();

        // Runs last, after the selected ids have been used to clear the conditions.
        query = new StringBuilder().
			append( "DELETE FROM user_login_limit_" ).append( mid ).append( " where lid=?" ).
			toString();

		ps = con.prepareStatement( query );
		ps.setInt( 1, lid );
		ps.executeUpdate();
		ps.close();
	}
}
