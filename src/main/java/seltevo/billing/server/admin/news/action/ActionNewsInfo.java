/*
 * Supplies the data for a news edit form. It always lists every contract group as a group item.
 * When nid is positive, it also adds a news element with that item's group, date and title, and
 * its text split into row elements. Without a positive nid only the group list is written, which
 * leaves the form empty for a new item.
 */
package seltevo.billing.server.admin.news.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.contract.bean.ContractGroup;
import seltevo.billing.server.contract.bean.ContractGroupManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.XMLUtils;

public class ActionNewsInfo
	extends ActionBase
{

	public void doAction()
		throws SQLException, BGException
	{

		int nid = getIntParameter("nid", -1);

		Element groups = createElement( rootNode, "groups" );
		for( ContractGroup contractGroup : new ContractGroupManager( con ).getGroupList() )
			addListItem( groups, "group", String.valueOf(contractGroup.getId()), contractGroup.getTitle() );

		// Both nid 0 and the default -1 skip the lookup.
		if( nid > 0 )
		{

			Element news = createElement( rootNode, "news" );

			PreparedStatement ps = con.prepareStatement( "SELECT * FROM news WHERE id=?" );
			ps.setInt( 1, nid );
			ResultSet rs = ps.executeQuery( );
			// If several rows matched, later rows would overwrite the attributes and append their
			// rows after the earlier ones.
			while( rs.next( ) )
			{

				// The group is read as a long and written as its decimal text.
				news.setAttribute( "group", String.valueOf(rs.getLong( "gr" )) );
				news.setAttribute( "date", TimeUtils.formatDate( rs.getDate( "dt" ) ) );
				news.setAttribute( "title", rs.getString( "title" ) );

				// Any run of CR and LF characters acts as one separator, so blank lines vanish:
				// "a\r\n\r\nb" yields two rows, a and b.
				StringTokenizer st = new StringTokenizer( rs.getString("txt"), "\r\n" );
				while( st.hasMoreTokens( ) )
				{
					Element row = createElement( news, "row" );
					XMLUtils.createTextNode( row, st.nextToken( ) );
				}

			}
			rs.close( );

			ps.close( );

		}

	}

}
