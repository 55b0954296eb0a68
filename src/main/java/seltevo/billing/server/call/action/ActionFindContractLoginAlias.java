/*
 * Searches the logins of module mid by one of three types and writes one XML row per match with
 * attributes f0..f4: contract id, contract title, login id, login and aliases. "login" matches the
 * login exactly, while "contract" and "alias" apply value as a regular expression to the
 * upper-cased contract title or alias. For the first two types, f4 is filled from a map of every
 * alias in the module, built by getLoginAlias. The alias search reads the alias from its own join,
 * so each matching alias gives its own row. An unknown type or a blank value leaves the table
 * empty.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionFindContractLoginAlias extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		String type = getParameter( "type" );
        String value = getParameter( "value" );
        int mid = getIntParameter( "mid", -1 );
        // A missing parameter returns before the table element is created, so the response then
        // holds no table at all.
        if( type == null || value == null || mid < 0 )
            return ;

		Element table = createElement( rootNode, "table" );
		Element data = createElement( table, "data" );

		if( "login".equals( type ) && value != null && value.trim().length() > 0 )
		{
            // The whole alias table of the module is loaded on each search, however many logins
            // match.
            Map<String, List<String>> alias = getLoginAlias( mid );

			String query = new StringBuilder().
				append( "SELECT t1.id, t1.title, t2.id, t2.login FROM contract as t1, user_login_" ).append( mid ).append( " AS t2 " ).
				append( "WHERE t2.login=? " ).
				append( "AND t1.id=t2.cid ORDER BY t2.login" ).
				toString();
			PreparedStatement ps = con.prepareStatement( query );
			// An exact string match; no pattern is applied in this branch.
			ps.setString( 1, value );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				Element row = createElement( data, "row" );
				row.setAttribute( "f0", rs.getString( 1 ) );
				row.setAttribute( "f1", rs.getString( 2 ) );
				row.setAttribute( "f2", rs.getString( 3 ) );
				row.setAttribute( "f3", rs.getString( 4 ) );

                StringBuffer buf = new StringBuffer();
                // The map is keyed by login id as a string, so the lookup must use getString as
                // well: login id 42 is looked up under "42".
                List<String> aliasList = alias.get( rs.getString( 3 ) );
                if( aliasList != null )
                {
                    for( int i = 0; i < aliasList.size(); i++ )
                    {
                        buf.append( aliasList.get( i ) );
                        buf.append( ' ' );
                    }
                }
                // Aliases are joined with single spaces and keep a trailing space, for example "a
                // b ".
                row.setAttribute( "f4", buf.toString() );
			}
			rs.close();
		}
		else if( "contract".equals( type ) && value.trim().length() > 0 )
		{
            Map<String, List<String>> alias = getLoginAlias( mid );

			String query = new StringBuilder().
				append( "SELECT t1.id, t1.title, t2.id, t2.login FROM contract as t1, user_login_" ).append( mid ).append( " as t2 " ).
				append( "where upper(t1.title) regexp ? " ).
				append( "and t1.id=t2.cid order by t1.title" ).
				toString();
			PreparedStatement ps = con.prepareStatement( query );
			ps.setString( 1, value );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				Element row = createElement( data, "row" );
				row.setAttribute( "f0", rs.getString( 1 ) );
				row.setAttribute( "f1", rs.getString( 2 ) );
				row.setAttribute( "f2", rs.getString( 3 ) );
				row.setAttribute( "f3", rs.getString( 4 ) );

                StringBuffer buf = new StringBuffer();
                List<String> aliasList = alias.get( rs.getString( 3 ) );
                if( aliasList != null )
                {
                    for( int i = 0; i < aliasList.size(); i++ )
                    {
                        buf.append( aliasList.get( i ) );
                        buf.append( ' ' );
                    }
                }
                row.setAttribute( "f4", buf.toString() );
			}
			rs.close();
		}
		else if( "alias".equals( type ) && value.trim().length() > 0 )
		{
			String query = new StringBuilder().
				append( "SELECT t1.id, t1.title, t2.id, t2.login, t3.login_alias " ).
				append( "from contract as t1, user_login_" ).append( mid ).append( " as t2, " ).
				append( "user_alias_" ).append( mid ).append( " as t3 " ).
				append( "where upper(t3.login_alias) regexp ? " ).
				append( "and t1.id=t2.cid and t2.id=t3.login_id order by t3.login_alias" ).toString();
			PreparedStatement ps = con.prepareStatement( query );
			ps.setString( 1, value );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				Element row = createElement( data, "row" );
				row.setAttribute( "f0", rs.getString( 1 ) );
				row.setAttribute( "f1", rs.getString( 2 ) );
				row.setAttribute( "f2", rs.getString( 3 ) );
				row.setAttribute( "f3", rs.getString( 4 ) );
				row.setAttribute( "f4", rs.getString( 5 ) );
			}
			rs.close();
		}
	}

    /**
     * Reads every login_id and alias pair of the module's alias table into a map from login id (as
     * a string) to its aliases. The aliases are listed in the order the database returns them,
     * since the query has no ORDER BY. A login without aliases has no key, so callers get null for
     * it.
     */
    private Map<String, List<String>> getLoginAlias( int mid ) throws SQLException
    {
        Map<String, List<String>> alias = new HashMap<String, List<String>>();
        String query = new StringBuilder().
            append( "SELECT login_id, login_alias FROM user_alias_" ).append( mid ).
            toString();
        PreparedStatement ps = con.prepareStatement( query );
        ResultSet rs = ps.executeQuery();

        while( rs.next() )
        {
            String login_id = rs.getString( 1 );

            List<String> list = alias.get( login_id );
            if( list == null )
            {
                list = new ArrayList<String>();
                alias.put( login_id, list );
            }
            list.add( rs.getString( 2 ) );
        }
        rs.close();
        ps.close();
        return alias;
    }
}
