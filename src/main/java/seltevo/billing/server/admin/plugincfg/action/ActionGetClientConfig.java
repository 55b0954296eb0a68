/*
 * Collects, across all plugins, every config line whose key starts with "client.". Each one
 * becomes an item element holding the plugin name as id, plus the key and value. The config text
 * of each plugin is read line by line in key=value form.
 */
package seltevo.billing.server.admin.plugincfg.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionGetClientConfig
    extends ActionBase
{

	/**
	 * The prefix stays part of the written key.
	 */
	private static final String CLIENT_CONFIG_ITEM_PREFIX = "client.";

    public void doAction()
        throws SQLException, BGException
    {

// create xml output
Element config = createElement( rootNode, "config" );

final String query = "SELECT im.name, pc.config" +
					 " FROM plugin_config as pc, installed_modules as im" +
					 " WHERE pc.pid=im.id" +
					 " AND im.type='plugin'";
PreparedStatement ps = con.prepareStatement( query );
ResultSet rs = ps.executeQuery( );
while( rs.next() )
{

	// forEach line
	StringTokenizer st = new StringTokenizer( rs.getString( 2 ), "\n" );
	while( st.hasMoreTokens( ) )
	{

		String token = st.nextToken( ).trim( );
		// Blank lines and lines beginning with # are skipped; trim also removes a trailing CR,
		// since lines are split on LF only.
		if( token.isEmpty( ) || token.startsWith( "#" ) )
			continue;

		// The split is at the first '=', so the value may contain more of them: "client.url=a=b"
		// gives key client.url and value a=b. The key is not trimmed, so "client.x = 1" yields the
		// key "client.x " with a trailing space.
		int ipos = token.indexOf( "=");
		if( ipos == -1 )
			continue;

		String k = token.substring( 0, ipos );
		if( !k.startsWith( CLIENT_CONFIG_ITEM_PREFIX ) )
			continue;
		String v = token.substring( ipos + 1 );

		Element item = createElement( config, "item" );
		item.setAttribute( "id", rs.getString( 1 ) );
		item.setAttribute( "key", k );
		item.setAttribute( "value", v );

	}

}
rs.close( );
ps.close( );

    }

}
