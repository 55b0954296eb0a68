/*
 * Deletes one news row chosen by the nid request parameter through NewsManager, which also marks
 * the shared news cache for reload.
 */
package seltevo.billing.server.admin.news.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.admin.news.bean.NewsManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;

public class ActionDeleteNewsInfo
	extends ActionBase
{

	public void doAction()
		throws SQLException, BGException
	{

		int nid = getIntParameter("nid", -1);
		
		// A missing nid defaults to -1 and ends the action with nothing deleted; 0 is still passed
		// on.
		if( nid < 0 )
			return;

		new NewsManager( con ).deleteNews( nid );

	}

}
