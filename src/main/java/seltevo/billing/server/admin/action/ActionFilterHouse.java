/*
 * Builds a house dropdown list filtered by optional city, quarter and street ids and by a
 * case-insensitive substring of the house text. The id filters go into SQL ordered by street and
 * house. The substring filter is applied in Java after the number and fraction are joined.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;

public class ActionFilterHouse
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		Element list = createElement( rootNode, "list" );
		int city = getIntParameter( "city", 0 );
		int quarter = getIntParameter( "quarter", 0 );
		int street = getIntParameter( "street", 0 );
		String houseFrac = getParameter( "house_frac", "" ).toLowerCase();
		
		StringBuffer query = new StringBuffer();
		
		query.append( "SELECT t1.*, t2.title FROM address_house AS t1 " );
 		query.append( "LEFT JOIN address_street AS t2 ON t2.id=t1.streetid " );
 		query.append( "WHERE t1.streetid=t2.id " );
 		
 		// Ids are read as ints and appended only when positive, so the default 0 adds no
 		// condition.
 		if( city > 0 )
		{
			query.append( " AND t2.cityid=" );
			query.append( city );
		}
 		
 		if( quarter > 0 )
		{
			query.append( " AND t1.quarterid=" );
			query.append( quarter );
		}
 		
 		if( street > 0 )
		{
			query.append( " AND t1.streetid=" );
			query.append( street );
		}
 		 		 		
 		query.append( " ORDER BY t1.streetid, t1.house" );
 		 		
 		PreparedStatement ps = con.prepareStatement( query.toString() );
 		
 		ResultSet rs = ps.executeQuery();
 		 		
 		String house = null;
 		String frac = null;
 		String streetTitle = null;
 		 		 		
 		while( rs.next() )
 		{
 			house = rs.getString( "t1.house" );
 			frac = rs.getString( "t1.frac" );
 			streetTitle = rs.getString( "t2.title" );
 			
 			// A fraction starting with a digit is separated by a slash. House 5 with fraction "2"
 			// becomes "5/2", while fraction "a" gives "5a".
 			if( Utils.notEmptyString( frac ) )
 			{
 				if( Character.isDigit( frac.charAt( 0 ) ) )
 					house += "/";
 				
 				house += frac;
 			}
 			
 			// An empty filter keeps every house. Otherwise "5/2" matches the filter "/2".
 			if( houseFrac.isEmpty() || house.toLowerCase().indexOf( houseFrac ) > -1 )
	 			addListItem( list, rs.getString( "id" ), streetTitle + ", " + house ).setAttribute( "house", house );
 		}
 		
 		rs.close();
 		ps.close();
	}	 
}
