/*
 * Reads a title and a module id. When mid is present and non-negative, it hands the whole
 * service-list construction to buildServiceList under the root node; otherwise the response stays
 * empty.
 */
package seltevo.billing.server.service.action;

import seltevo.billing.server.service.action.base.ActionBase;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;

@Deprecated
public class ActionGetServiceList extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		String title=getParameter("title");
		int mid=getIntParameter("mid",-1);
		if(mid<0) return;
        buildServiceList(rootNode, mid, title );
	}
}
