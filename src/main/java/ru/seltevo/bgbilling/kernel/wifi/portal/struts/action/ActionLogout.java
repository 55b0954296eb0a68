/*
 * Struts action that ends a portal session. It takes the client address from the configured header
 * and asks the WiFiManager to kill that address. It then invalidates the HTTP session and
 * redirects to "/".
 */
package ru.seltevo.bgbilling.kernel.wifi.portal.struts.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import ru.seltevo.bgbilling.kernel.wifi.GlobalConfig;
import ru.seltevo.bgbilling.kernel.wifi.WiFiManager;
import ru.seltevo.bgbilling.kernel.wifi.common.WiFiUtil;
import ru.seltevo.bgbilling.server.util.ServletUtils;

public class ActionLogout extends Action {
    public ActionForward execute(ActionMapping mapping, ActionForm actionFrom,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        GlobalConfig cfg = GlobalConfig.getGlobalConfig();
        String ip = ServletUtils.getIpFromHeader(request, cfg.getHeaderNameRemoteAddress());
        // A failing kill is caught and printed inside sendWiFiKillSignal, so the session is still
        // invalidated and the redirect still happens.
        sendWiFiKillSignal(ip);
        request.getSession().invalidate();
        return new ActionForward("/", true);
    }
    
    private void sendWiFiKillSignal(String ip) {
        WiFiManager manager = (WiFiManager)servlet.getServletContext().getAttribute("manager");
        try {
            manager.kill(WiFiUtil.getIp(ip));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
