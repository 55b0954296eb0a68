/*
 * Renders every login of one contract in module mid as rows of an XML table, with attributes
 * f0..f6 holding id, login, aliases, period, session limit, status and comment. While reading the
 * rows, doAction collects the login ids into a comma-separated list and a map from id to row
 * element. getAliases then uses the list in an IN clause and writes the aliases into each mapped
 * row's f2. mid, cid, con and rootNode are inherited fields that must be set before doAction runs.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.call.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionContractInfo extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		// Both the module and the contract must be given as positive ids; otherwise no XML is
		// built.
		if( mid <= 0 || cid <= 0 )
			throw new BGIllegalArgumentException();

		// A positive object_id narrows the list to that object; 0, the default, lists all logins
		// of the contract.
		int objectId = getIntParameter( "object_id", 0 );

		Element table = createElement( rootNode, "table" );
		Element data = createElement( table, "data" );

		// buf and ids are filled together and handed to getAliases; logins 5 and 9 give buf "5, 9"
		// and a map holding both row elements.
		StringBuilder buf = new StringBuilder() ;
		HashMap<Integer, Element> ids = new HashMap<Integer, Element>() ;

        String query = new StringBuilder().
                append( "SELECT id, login, date1, date2, session, status, comment FROM user_login_" ).append( mid ).append( " WHERE cid=? " ).
                toString();

		if( objectId > 0 )
			query += " AND object_id="+objectId+" ";

        query +=
                "ORDER BY login, date1" ;
        PreparedStatement ps = con.prepareStatement( query );
		ps.setInt( 1, cid );
		ResultSet rs = ps.executeQuery() ;
		while( rs.next() )
		{
			int id = rs.getInt( 1 ) ;
			Element element = createElement( data, "row" );
			element.setAttribute( "f0", String.valueOf( id ) );
			element.setAttribute( "f1", rs.getString( 2 ) );
			// filled with aliases later by getAliases
			element.setAttribute( "f2", "" ) ;
			element.setAttribute( "f3", TimeUtils.formatPeriod( rs.getDate( 3 ), rs.getDate( 4 ) ) );
			// A session value of "0" is shown as a fixed "unlimited" label and any other value is
			// shown as stored; status 0 is shown as allowed and any other status as forbidden.
			element.setAttribute( "f4", rs.getString( 5 ).equals( "0" ) ? "не ограничено" : rs.getString( 5 ) );
			element.setAttribute( "f5", rs.getInt( 6 ) == 0 ? "разрешен" : "запрещен" );
			element.setAttribute( "f6", rs.getString( 7 ) );

			if( buf.length() > 0 )
				buf.append( ", " ) ;
			buf.append( id ) ;
			ids.put( new Integer( id ), element ) ;
		}
		rs.close();
		ps.close();


		// Runs only after every row element exists, because aliases are attached to the elements
		// stored in ids.
		getAliases( mid, buf, ids, "f2" ) ;
	}

	/**
	 * Reads the aliases of all listed logins in one query, sorted by alias, joins each login's
	 * aliases with single spaces and writes the result into the given attribute of that login's
	 * row. Logins without aliases keep the empty value set earlier. An empty id list returns at
	 * once, so no query with an empty IN list is sent.
	 */
	protected void getAliases( int mid, StringBuilder buf, HashMap<Integer, Element> ids, String column ) throws SQLException
	{
		HashMap<Integer, StringBuilder> aliases = new HashMap<Integer, StringBuilder>() ;

		if( buf.length() <= 0 )
			return ;

		String query =
			"SELECT login_id, login_alias " +
				"FROM user_alias_"+mid+" " +
				"WHERE login_id IN ( "+buf.toString()+" ) " +
				"ORDER BY login_alias" ;
		PreparedStatement ps = con.prepareStatement( query );
		ResultSet rs = ps.executeQuery() ;
		while( rs.next() )
		{
			Integer id = new Integer( rs.getInt( 1 ) ) ;

			// The buf parameter is reused here as the per-login accumulator; the caller's builder
			// is not changed, because its text was already copied into the query.
			buf = aliases.get( id ) ;
			if( buf == null )
			{
				buf = new StringBuilder() ;
				aliases.put( id, buf ) ;
			}
			buf.append( rs.getString( 2 ) ) ;
			buf.append( " " ) ;
		}
		rs.close();
		ps.close();

		for( Map.Entry<Integer, StringBuilder> e : aliases.entrySet() )
		{
			Integer id = e.getKey() ;
			buf = e.getValue() ;

			Element element = ids.get( id ) ;
			// trim drops the trailing space left by the loop: aliases "a" and "b" become "a b".
			element.setAttribute( column, buf.toString().trim() ) ;
		}
	}
}
