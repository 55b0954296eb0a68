/*
 * Saves a mail message template and the list of eid values attached to it. With id "new" it takes
 * one past the current maximum message id, inserts the subject and text under that id, and adds
 * one mail_temp row per entry in the comma-separated eid list. With any other id it updates that
 * message's subject and text, deletes its mail_temp rows and inserts the list again, stamping each
 * row with NOW(). Eid entries that fail to parse or insert are printed and skipped, so the
 * remaining entries still go in.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

public class ActionUpdateMailTemp extends ActionBase
{
	@Override
	public void doAction() throws SQLException
	{
		String subject = getParameter( "subject", "" );
		String text = getParameter( "text", "" );
		String eid = getParameter( "eid", "" );
		String id = getParameter( "id", "" );
		StringTokenizer eidTokens = new StringTokenizer( eid, "," );
		if( "new".equals( id ) )
		{
			// Gives 1 on an empty table; if the highest id is 7, the new message gets 8.
			String query = "SELECT if( isnull( max(id) ), 1, max(id) + 1 ) FROM mail_list_message";
			int num = 1;
			ResultSet rs = con.prepareStatement( query ).executeQuery();
			while( rs.next() )
				num = rs.getInt( 1 );

			query = "INSERT INTO mail_list_message ( subject, text, id ) VALUES ( ?, ?, ? )";
			PreparedStatement ps = con.prepareStatement( query );

			ps.setString( 1, subject );
			ps.setString( 2, text );
			ps.setInt( 3, num );
			ps.executeUpdate();
            ps.close();

			query = "INSERT INTO mail_temp ( id, eid ) VALUES ( ?, ? )";
			ps = con.prepareStatement( query );
			ps.setInt( 1, num );
			while( eidTokens.hasMoreTokens() )
			{
				try
				{
					ps.setInt( 2, Integer.parseInt( eidTokens.nextToken().trim() ) );
					ps.executeUpdate();
				}catch( Exception ex )
				{
					ex.printStackTrace();
				}
			}
			rs.close();
			ps.close();
		}
		else
		{
			String query = "UPDATE  mail_list_message SET subject=?, text=? WHERE id=?";
			PreparedStatement ps = con.prepareStatement( query );
			ps.setString( 1, subject );
			ps.setString( 2, text );
			ps.setString( 3, id );

			ps.executeUpdate();
            ps.close();

			// Deleting first makes the eid list a full replacement, so an empty eid leaves the
			// template with no mail_temp rows.
			ps = con.prepareStatement( "DELETE  FROM mail_temp WHERE id=?" );
			ps.setString( 1, id );
			ps.executeUpdate();
			ps.close();

			query = "INSERT INTO mail_temp ( id, eid, dt ) VALUES ( ?, ?, NOW() )";

			ps = con.prepareStatement( query );
			ps.setString( 1, id );

			while( eidTokens.hasMoreTokens() )
			{
				try
				{
					ps.setInt( 2, Integer.parseInt( eidTokens.nextToken().trim() ) );
					ps.executeUpdate();
				}
				catch( Exception ex )
				{
					ex.printStackTrace();
				}
			}
			ps.close();
		}
	}
}
