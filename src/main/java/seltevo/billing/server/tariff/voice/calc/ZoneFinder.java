package seltevo.billing.server.tariff.voice.calc;

import seltevo.billing.server.tariff.voice.bean.ZoneMapItem;

import java.util.List;

/**
 * Определение зоны номера по одной карте зон: префиксное дерево кодов карты, самый длинный код
 * номера с заданной зоной даёт зону.
 */
public class ZoneFinder
{
	private FindItem rootItem = new FindItem();

	public ZoneFinder( List<ZoneMapItem> itemList )
	{
		// Rows without a code or with zone 0 or less are skipped. If two rows share a code, the
		// later row's zone wins.
		for( ZoneMapItem mapItem : itemList )
		{
			String code = mapItem.getGCode();
			// codes without a zone (only levels set) take no part in the zone search
			if( code == null || mapItem.getZoneId() <= 0 )
				continue;

			FindItem currentItem = rootItem;
			boolean digits = true;
			for( int i = 0, size = code.length(); i < size; i++ )
			{
				char c = code.charAt( i );
				if( c < '0' || c > '9' )
				{
					// Digits read before the bad character keep their nodes, but no id is set on
					// them.
					digits = false;
					break;
				}
				FindItem item = currentItem.getSubItem( c - '0' );
				if( item == null )
				{
					item = new FindItem();
					currentItem.addSubItem( c - '0', item );
				}
				currentItem = item;
			}
			// An empty code would end at the root, so it sets no zone.
			if( digits && currentItem != rootItem )
			{
				currentItem.setId( mapItem.getZoneId() );
			}
		}
	}

	public void find( ZoneDestFindRequest req )
	{
		// Resetting position and mode lets a request be reused. zoneId is not reset, so a value
		// from before stays when no zone is found.
		req.currentPosition = 0;
		req.whatSet = ZoneDestFindRequest.SET_ZONE;
		rootItem.find( req );
	}
}
