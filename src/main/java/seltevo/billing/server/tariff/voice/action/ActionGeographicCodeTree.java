/*
 * Builds the prefix tree of a module's geographic codes for one zone map and writes it under
 * rootNode as nested n elements. Both the module id and map_id must be positive; build then walks
 * the tree from getRootCode(mapId) depth-first, tagging each node with its zone in that map.
 */
package seltevo.billing.server.tariff.voice.action;

import seltevo.billing.server.tariff.voice.action.base.ActionBase;
import seltevo.billing.server.tariff.voice.bean.GeographicCode;
import seltevo.billing.server.tariff.voice.bean.GeographicCodeManager;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionGeographicCodeTree extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		int mapId = getIntParameter("map_id",0);
		if (mid <= 0 || mapId <= 0)
			throw new BGIllegalArgumentException();

		GeographicCodeManager man = new GeographicCodeManager( con, mid);
		GeographicCode code = man.getRootCode(mapId);
		build( code, rootNode, rootNode.getOwnerDocument());
	}

	private void build( GeographicCode code, Element parent, Document doc)
	{
		Element curr = doc.createElement( "n");
		parent.appendChild( curr);

		curr.setAttribute("c",code.getCode());
		curr.setAttribute("t",code.getDest());
		// getRootCode sets a zone only for codes with a positive zone id in this map, so codes
		// without one carry no z or i attribute.
		if( code.getZoneId() > 0)
		{
			curr.setAttribute("z",code.getZone());
			curr.setAttribute("i",String.valueOf(code.getZoneId()));
		}
		List<GeographicCode> list = code.getSubList();
		if( list != null)
		{
			for( GeographicCode c : list)
			{
				build( c, curr, doc);
			}
		}
	}
}
