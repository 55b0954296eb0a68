/*
 * Struts action for the page shown to a logged-in client. It looks up the login stored for the
 * client address and asks the WiFiAgent for that login's balance. It then forwards to "accessOk"
 * with the "balance" and "showStatistics" request attributes.
 */
package ru.seltevo.bgbilling.kernel.wifi.portal.struts.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.wifi.GlobalConfig;
import ru.seltevo.bgbilling.kernel.wifi.WiFiAgent;
import ru.seltevo.bgbilling.server.util.ServletUtils;

public class ActionShowPortal extends ActionBase {
	
    /**
     * The logger is registered under WiFiAgent's class name, so this action's output appears in
     * that category.
     */
    private static Logger log = Logger.getLogger(WiFiAgent.class);

    public ActionForward execute(ActionMapping mapping, ActionForm actionFrom,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        GlobalConfig cfg = (GlobalConfig) servlet.getServletContext().getAttribute("cfg");
        String ip = ServletUtils.getIpFromHeader(request, cfg.getHeaderNameRemoteAddress());
        
        // The login is null when the address has no manager entry; it is still passed unchanged to
        // getBalance.
        String login = getUserLogin(ip);
        // A BGException from the agent is not caught and propagates out of execute.
        double balance = getBalance(login);
        request.setAttribute( "balance", balance);
        request.setAttribute( "showStatistics", cfg.isShowStatistics() );

        return mapping.findForward("accessOk");
    }

    private double getBalance(String login) throws BGException {
        WiFiAgent agent = (WiFiAgent)servlet.getServletContext().getAttribute("wifiAgent");
        return agent.getBalance(login);
    }


    /**
     * Returns the parsed float, or the default on any failure, including null input. For example,
     * "1.5" gives 1.5f and "abc" gives defaultValue.
     */
    public final float getFloatValue(String value, float defaultValue){
        float result;
        try{
            result = Float.parseFloat( value );
        } catch( Exception ex ){
            result = defaultValue;
        }
        return result;
    }


}
