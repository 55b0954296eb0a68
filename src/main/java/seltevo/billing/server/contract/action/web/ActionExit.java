/*
 * Redirects the user out of the session. The target is the session's backUrl when it is non-empty,
 * otherwise the web.exit.redirect setting, which defaults to about:blank. The session is marked
 * with an invalidate attribute before redirecting.
 */
package seltevo.billing.server.contract.action.web;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;

public class ActionExit extends ActionBase  {
	@Override
    public void doAction() throws SQLException, BGException {
	    String address = setup.get("web.exit.redirect", "about:blank");
	    String s = (String) request.getSession().getAttribute("backUrl");
        if (!Utils.isEmptyString(s)) {
            address = s;
        }
	    
	    
	    request.getSession().setAttribute("invalidate", "invalidate");

	    try {
			// A redirect failure is only printed, so the action still completes normally.
			response.sendRedirect(address);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
