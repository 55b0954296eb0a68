/*
 * Saves a news item from request parameters through NewsManager.updateNews. That method inserts a
 * new row when nid is zero or below and otherwise updates the row with that id.
 */
package seltevo.billing.server.admin.news.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.admin.news.bean.NewsManager;

import java.sql.SQLException;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;

public class ActionUpdateNewsInfo
	extends ActionBase
{

	public void doAction()
		throws SQLException, BGException
	{

		int nid = getIntParameter("nid", -1);

		long group = getLongParameter("group", 0 );
		Date date = getDateParameter("date");
		String title = getParameter("title");
		String txt  = getParameter("txt");

		// A missing date, title or text ends the action silently with nothing saved. A missing
		// group becomes 0, and a missing nid becomes -1, which means insert.
		if( date == null || title == null || txt == null )
			return;

		try
		{
			new NewsManager( con ).updateNews( nid, group, date, title, txt );
		}
		catch( BGException ex )
		{
			// The caught exception is replaced by a new BGException that carries only its message.
			throw new BGException(ex.getMessage( ));
		}

	}

}
