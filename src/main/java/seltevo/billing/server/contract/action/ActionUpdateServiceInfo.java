/*
 * Replaces the key-value pairs stored for one contract parameter in contract_parameter_type_4. All
 * rows for the cid and pid are deleted, then one row is inserted for each valid pair in the value,
 * and the contract comment is rebuilt. If pid or cid is negative or value is absent, nothing is
 * done and no error is raised.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.CommentPatternManager;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.StringTokenizer;

import ru.seltevo.common.Utils;

public class ActionUpdateServiceInfo extends ActionBase
{
	@Override
	public void doAction() throws SQLException
	{

		int pid = getIntParameter( "pid", -1 );
		int cid = getIntParameter( "cid", -1 );
		String value = getParameter( "value" );
		
		if( pid >= 0 && cid >= 0 && value != null )
		{
			String query;
			// Deleting before inserting makes the new value replace the old set completely rather
			// than add to it.
			query = "DELETE FROM contract_parameter_type_4 WHERE cid=? AND pid=?";
			PreparedStatement ps = con.prepareStatement( query );
			ps.setInt( 1, cid );
			ps.setInt( 2, pid );
			ps.executeUpdate();
			ps.close();

			query = "INSERT INTO contract_parameter_type_4 VALUES ( ?, ?, ?, ? )";
			ps = con.prepareStatement( query );

			ps.setInt( 1, cid );
			ps.setInt( 2, pid );

			// value format: "key=value;key=value;..."
			StringTokenizer st = new StringTokenizer( value, ";" );
			while( st.hasMoreTokens() )
			{
				String token = st.nextToken();
				StringTokenizer st1 = new StringTokenizer( token, "=" );
				// Tokens that do not split into exactly two parts on '=', such as "5" or "1=2=3",
				// are skipped.
				if( st1.countTokens() == 2 )
				{
					int val1 = Utils.parseInt( st1.nextToken(), -1 );
					int val2 = Utils.parseInt( st1.nextToken(), -1 );
					// Both numbers must be positive. For "3=5;x=2;4=0" only the row 3, 5 is
					// inserted, because x parses to -1 and 0 fails the check.
					if( val1 > 0 && val2 > 0 )
					{
						ps.setInt( 3, val1 );
						ps.setInt( 4, val2 );
						ps.executeUpdate();
					}
				}
			}

			ps.close();
			new CommentPatternManager( con ).updateContractComment( cid );
		}
	}
}
