/*
 * Lists the numbers in the range from..to that are not yet used as logins in module mid. Every
 * number in the range starts as a candidate, and each existing login in the range is then removed.
 * When ec is positive, card codes in the range with status 0 or 1 are removed as well, taken from
 * the card module named in card.module.id. The result is written as a count attribute and one text
 * node of sorted numbers separated by '%'.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.XMLUtils;

public class ActionFreeLogins extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		int from = getIntParameter( "from", -1 );
		int to = getIntParameter( "to", -1 );
		int exceptCard = getIntParameter( "ec", -1 );

		Set<Integer> logins = new HashSet<Integer>();

		// If either bound is missing, or from exceeds to, the set stays empty, so count is 0 and
		// only the header text is written.
		if( from >= 0 && to >= 0 )
		{
			// Every number in the range is held in memory; from=100 and to=104 give five
			// candidates.
			for( int i = from; i <= to; i++ )
			{
				logins.add( new Integer( i ) );
			}

			String query = new StringBuilder().
					append( "SELECT login FROM user_login_" ).append( mid ).append( " WHERE login>=? AND login <=?" ).
					toString();

			PreparedStatement ps = con.prepareStatement( query );
			ps.setInt( 1, from );
			ps.setInt( 2, to );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				logins.remove( new Integer( rs.getInt( 1 ) ) );
			}
			rs.close();
			ps.close();

			// With ec positive, a card.module.id of -1 or 0 raises BGMessageException instead of
			// returning an unfiltered list.
			if( exceptCard > 0 )
			{
				int cardMid = moduleSetup.getInt( "card.module.id", -1 );
				if( cardMid > 0 )
				{
					query = new StringBuilder().
							append( "SELECT card_code FROM card_data_" ).append( cardMid ).append( " WHERE card_code>=? AND card_code<=? AND status IN (0, 1)" ).
							toString();

					ps = con.prepareStatement( query );
					ps.setInt( 1, from );
					ps.setInt( 2, to );
					rs = ps.executeQuery();
					while( rs.next() )
					{
						logins.remove( new Integer( rs.getInt( 1 ) ) );
					}
					rs.close();
					ps.close();
				}
				else
				{
					throw new BGMessageException( "Параметр card.module.id не определен в конфигурации модуля!" );
				}
			}
		}

		// count is taken after all removals, so it equals the number of free logins listed below.
		rootNode.setAttribute( "count", String.valueOf( logins.size() ) );

		Element loginsEl = createElement( rootNode, "logins" );
		// Each free number is followed by '%': free logins 101 and 103 give the header followed by
		// "101%103%".
		StringBuffer sb = new StringBuffer( "Свободные логины:%" );

		List<Integer> sortedLogins = new ArrayList<Integer>();
		sortedLogins.addAll( logins );
		// The HashSet has no order, so the numbers are sorted ascending before being written.
		Collections.sort( sortedLogins );
		int size = sortedLogins.size();
		for( int i = 0; i < size; i++ )
		{
			sb.append( sortedLogins.get( i ) );
			sb.append( "%" );
		}

		XMLUtils.createTextNode( loginsEl, sb.toString() );
	}
}
