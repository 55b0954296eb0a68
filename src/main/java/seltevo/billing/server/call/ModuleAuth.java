/*
 * Looks up the contract behind a module login and returns its contract id, title and stored
 * password, or null when nothing matches. A login that parses to a non-negative number is first
 * matched against the module's own user_login table. If that finds no row, or the login is not
 * numeric, the text is matched against the module's alias table, which is joined back to the login
 * and contract tables. Both queries accept only logins whose date1..date2 period covers the
 * current date. Any exception is printed, and the method returns whatever it had found before the
 * failure.
 */
package seltevo.billing.server.call;

import seltevo.billing.server.ModuleUser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import ru.seltevo.common.Utils;

public class ModuleAuth implements seltevo.billing.server.ModuleAuth
{
	@Override
    public ModuleUser findModuleUserByLogin( String login, int moduleId, int authMode, Connection con )
	{
		ModuleUser moduleUser = null;
		// A blank login or a negative module id returns null without touching the connection.
		if( login == null || login.trim().length() <= 0 || moduleId <= -1 )
			return moduleUser;

		try
		{
			String query = null;
			ResultSet rs = null;
			PreparedStatement ps = null;

			int loginDigit = Utils.parseInt( login, -1 );

			// The numeric lookup runs only when the parsed value is zero or greater, so a
			// non-numeric login goes straight to the alias lookup.
			if( loginDigit >= 0 )
			{
				// Each module has its own tables, so the module id is part of the table name;
				// LIMIT 1 keeps only the first matching row.
				query = new StringBuilder().
					append( "SELECT contract.id, contract.title, login.pswd FROM user_login_" ).append( moduleId ).append( " AS login " ).
					append( "INNER JOIN contract ON login.cid=contract.id " ).
					append( " WHERE " ).
					append( "(login.date1 IS NULL OR login.date1<=CURDATE() ) AND " ).
					append( "(login.date2 IS NULL OR login.date2>=CURDATE() ) AND " ).
					append( "login.login=? " ).
					append( "LIMIT 1" ).
					toString();
				ps = con.prepareStatement( query );
				ps.setInt( 1, loginDigit );
				rs = ps.executeQuery();

				if( rs.next() )
				{
					moduleUser = new ModuleUser();
					moduleUser.setContractId( rs.getInt( 1 ) );
					moduleUser.setContractTitle( rs.getString( 2 ) );
					moduleUser.setPassword( rs.getString( 3 ) );
				}

				ps.close();
			}

			// This also runs when a numeric login had no direct match, so a numeric string can
			// still resolve through an alias; here the raw login text is bound, not the parsed
			// number.
			if( moduleUser == null )
			{
				query = new StringBuilder().
					append( "SELECT contract.id, contract.title, login.pswd FROM user_alias_" ).append( moduleId ).append( " AS alias " ).
					append( "INNER JOIN user_login_" ).append( moduleId ).append( " AS login ON alias.login_id=login.id " ).
					append( "INNER JOIN contract ON login.cid=contract.id " ).
					append( "WHERE " ).
					append( "(login.date1 IS NULL OR login.date1<=CURDATE() ) AND " ).
					append( "(login.date2 IS NULL OR login.date2>=CURDATE() ) AND " ).
					append( "alias.login_alias=? " ).
					append( "LIMIT 1" ).
					toString();
				ps = con.prepareStatement( query );
				ps.setString( 1, login );
				rs = ps.executeQuery();

				if( rs.next() )
				{
					moduleUser = new ModuleUser();
					moduleUser.setContractId( rs.getInt( 1 ) );
					moduleUser.setContractTitle( rs.getString( 2 ) );
					moduleUser.setPassword( rs.getString( 3 ) );
				}

				ps.close();
			}

		}
		catch( Exception ex )
		{
			// The exception is not rethrown, so a database failure looks the same to the caller as
			// "no such user".
			ex.printStackTrace();
		}

		return moduleUser;
	}
}
