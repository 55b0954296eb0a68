/*
 * Deletes periodic-process error log entries chosen by the id request parameter, which carries one
 * or more ids joined by commas.
 */
package seltevo.billing.server.admin.errorlog.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.admin.errorlog.bean.PeriodicErrorManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionDeletePeriodicError
    extends ActionBase
{
	public void doAction()
		throws SQLException, BGException
	{
		String eids = getParameter("id");
        
        // A missing or blank id fails the request; a list that is not only digits and commas makes
        // the manager delete nothing, without an error.
        if (Utils.isBlankString(eids))
        	throw new BGIllegalArgumentException();
        
		PeriodicErrorManager manager = new PeriodicErrorManager(con);
		manager.deleteErrorsByIds(eids);
	}
}
