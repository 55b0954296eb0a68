/*
 * Writes up to the 30 newest news rows as item elements under a news element, each with its id and
 * a date-prefixed title.
 */
package seltevo.billing.server.admin.news.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionListNews
	extends ActionBase
{

	public void doAction()
		throws SQLException, BGException
	{

		// create xml output
		Element news = createElement( rootNode, "news" );

		// list the 30 latest news
		final String query = "SELECT id, concat( '[ ', date_format( dt, '%d.%m.%Y' ), ' ] ', title ) FROM news ORDER BY dt desc LIMIT 30";
		// The database builds the display title, so the title attribute reads "[ dd.mm.yyyy ]
		// title" following the date_format pattern, and no date formatting happens in Java.
		PreparedStatement ps = con.prepareStatement( query );
		ResultSet rs = ps.executeQuery( );

		// prepare output
		while( rs.next( ) )
		{

			Element element = createElement( news, "item" );
			element.setAttribute( "id", rs.getString( 1 ) );
			element.setAttribute( "title", rs.getString( 2 ) );

		}

		// close result set and statement
		rs.close( );
		// The statement is closed only after every row has been copied into the output.
		ps.close( );

	}

}
