/*
 * Answers a request for one module's geographic codes as XML under rootNode, rejecting a
 * non-positive module id. Without a tree parameter it emits a flat table of rows in code order
 * from getGeographicCodeList. With one, it asks the manager for the prefix tree with destination
 * titles and hands it to build, which recurses depth-first so each code's element nests inside the
 * element of its longest stored prefix.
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

public class ActionGeographicCode extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		if (mid <= 0)
			throw new BGIllegalArgumentException();

		GeographicCodeManager man = new GeographicCodeManager( con, mid);

		// Only whether tree is null is checked; its value is never read.
		if( getParameter("tree") == null)
		{
			List<GeographicCode> codeList = man.getGeographicCodeList();
			Element table = createElement( rootNode, "table");
			Element data = createElement( table, "data");
			for( GeographicCode code : codeList)
			{
				Element row = createElement( data, "row");
				row.setAttribute( "code", code.getCode());
				row.setAttribute( "title", code.getDest());
				row.setAttribute( "dest_id", String.valueOf(code.getDestId()));
				row.setAttribute( "start_level", String.valueOf(code.getStartLevel()));
				row.setAttribute( "end_level", String.valueOf(code.getEndLevel()));
			}
		}
		else
		{
			GeographicCode code = man.getRootCode( true);

			build( code, rootNode, rootNode.getOwnerDocument());
		}
	}

	private void build( GeographicCode code, Element parent, Document doc)
	{
		Element curr = doc.createElement( "n");
		parent.appendChild( curr);

		curr.setAttribute("c",code.getCode());
		curr.setAttribute("t",code.getDest());
		curr.setAttribute("d",String.valueOf(code.getDestId()));
		// Levels are written only when positive, so a stored 0 simply leaves sl or el off the
		// node.
		if( code.getStartLevel() > 0)
			curr.setAttribute("sl",String.valueOf(code.getStartLevel()));
		if( code.getEndLevel() > 0)
			curr.setAttribute("el",String.valueOf(code.getEndLevel()));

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
