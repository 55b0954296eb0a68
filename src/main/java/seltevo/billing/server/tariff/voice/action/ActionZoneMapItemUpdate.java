/*
 * Sets zone and level fields of zone-map items for a list of codes in one map. After checking the
 * module and map ids, it returns quietly when codes is empty. Otherwise it splits the list and
 * runs up to three independent passes (zone, start level, end level), each only when its parameter
 * is zero or more. One ZoneMapItem is reused across the passes, so later calls still carry the
 * values set earlier.
 */
package seltevo.billing.server.tariff.voice.action;

import seltevo.billing.server.tariff.voice.action.base.ActionBase;
import seltevo.billing.server.tariff.voice.bean.Zone;
import seltevo.billing.server.tariff.voice.bean.ZoneManager;
import seltevo.billing.server.tariff.voice.bean.ZoneMapItem;
import seltevo.billing.server.tariff.voice.bean.ZoneMapItemManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionZoneMapItemUpdate extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		String _codes = getParameter("codes");
		int mapId = getIntParameter("map_id",0);

		if( mid <= 0 || mapId <= 0)
			throw new BGIllegalArgumentException();

		if( Utils.isEmptyString( _codes))
			return;

		int zoneId = getIntParameter("zone_id",-1);
		int levelStart = getIntParameter("level_start",-1);
		int levelEnd = getIntParameter("level_end",-1);

		// Commas with optional spaces around them separate codes: "7812 , 7813" gives 7812 and
		// 7813.
		String[] codes = _codes.split("\\s*,\\s*");

		ZoneMapItemManager man = new ZoneMapItemManager(con,mid);
		// The zone element is always added, but it gets id and title only when a positive zone id
		// is given.
		Element zoneEl = createElement(rootNode, "zone");
		ZoneMapItem item = new ZoneMapItem();
		item.setMapId(mapId);
		if (zoneId >= 0)
		{
			item.setZoneId(zoneId);
			for (String code : codes)
			{
				item.setGCode(code);
				man.updateItem(item);
			}

			if (zoneId > 0)
			{
				Zone zone = new ZoneManager(con, mid).getZone(zoneId);
				zoneEl.setAttribute("id", String.valueOf(zone.getId()));
				zoneEl.setAttribute("title", zone.getTitle());
			}
		}
		if( levelStart >= 0 ){
			item.setLevelStart( levelStart);
			for (String code : codes)
			{
				item.setGCode(code);
				man.updateItemLevel( item, true);
			}
		}
		if( levelEnd >= 0 ){
			item.setLevelEnd( levelEnd);
			for (String code : codes)
			{
				item.setGCode(code);
				man.updateItemLevel( item, false);
			}
		}
	}
}
