/*
 * Searches the house directory with optional city, area, street, quarter, house-number and
 * fraction filters plus a page. Each house is written as a row of positional attributes f0 to f14
 * for the client table. HouseDao.list receives the page, and the page's record count and paging
 * attributes are written on the table after the rows.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Page;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.server.bean.HouseDao;

public class ActionFilterAddressHouse
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		// City and street default to 0 while area, quarter and house default to -1. HouseDao
		// receives these defaults unchanged.
		int cityid = getIntParameter( "cityid", 0 );
		int streetid = getIntParameter( "streetid", 0 );
		int areaid = getIntParameter( "areaid", -1 );
		int quarterid = getIntParameter( "quarterid", -1 );
		int house = getIntParameter( "house", -1 );
		String frac = getParameter( "frac", "" );
		
		Page page = getPage();
		
		Element table = createElement( rootNode, "table" );
		Element data = createElement( table, "data" );		
		
		List<House> list = new HouseDao( con ).list( cityid, areaid, streetid, quarterid, house, frac, page );
		
		for( House h : list )
		{
			Element row = createElement( data, "row" );
 			
			row.setAttribute( "f0", String.valueOf( h.getId() ) );
			row.setAttribute( "f1", h.getPostIndex() );
			row.setAttribute( "f2", h.getCityTitle() );

			// A missing area or quarter title is replaced by a "not specified" placeholder text.
			String temp = h.getAreaTitle();
			if( temp == null )
				temp = "Не указан";			
			
			row.setAttribute( "f3", temp );

			temp = h.getQuarterTitle();
			if( temp == null )
				temp = "Не указан";
			
			row.setAttribute( "f4", temp );
			row.setAttribute( "f5", h.getStreetTitle() );
			
			// The number is dropped when it is not positive. House 12 with fraction "a" shows
			// "12a", and house 0 with fraction "b" shows just "b".
			int s = h.getHouse();			
			row.setAttribute( "f6", ((s > 0) ? String.valueOf( s ) : "") + h.getFrac() );
				
			row.setAttribute( "f7", String.valueOf( h.getAmount() ) );
			row.setAttribute( "f8", TimeUtils.formatDate( h.getDate() ) );
			row.setAttribute( "f9", h.getComment() );
			row.setAttribute( "f10", String.valueOf( h.getCityId() ) );
			row.setAttribute( "f11", String.valueOf( h.getAreaId() ) );
			row.setAttribute( "f12", String.valueOf( h.getQuarterId() ) );
			row.setAttribute( "f13", String.valueOf( h.getStreetId() ) );
			row.setAttribute( "f14", h.getPod() );
		}
		
		table.setAttribute( "allRecord", String.valueOf( page.getRecordCount() ) );		
		setPageAttribute( table, page );
	}
}
