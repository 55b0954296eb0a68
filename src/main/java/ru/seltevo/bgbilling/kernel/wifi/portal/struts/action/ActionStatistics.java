/*
 * Struts action that redirects the client to the statistics site. The redirect URL carries the
 * login and password stored for the client address, the configured mid, and a back link to the
 * portal.
 */
package ru.seltevo.bgbilling.kernel.wifi.portal.struts.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import ru.seltevo.bgbilling.kernel.wifi.GlobalConfig;
import ru.seltevo.bgbilling.server.util.ServletUtils;

public class ActionStatistics extends ActionBase {

    public ActionForward execute(ActionMapping mapping, ActionForm actionFrom,
	    HttpServletRequest request, HttpServletResponse response)
	    throws Exception {
	
	    GlobalConfig cfg = (GlobalConfig) servlet.getServletContext().getAttribute("cfg");

        String statUrl = cfg.getStatHttpUrl();
        String backUrl = cfg.getPortalHttpUrl();
            
        String ip = ServletUtils.getIpFromHeader(request, cfg.getHeaderNameRemoteAddress());

        String login = getUserLogin(ip);
        String password = getUserPasswd(ip);
            
        // A request that arrived over HTTPS switches both the statistics URL and the back URL to
        // their HTTPS variants, so the scheme stays the same.
        if( request.getRequestURL().toString().startsWith("https") ){
		statUrl = cfg.getStatHttpsUrl();
		backUrl = cfg.getPortalHttpsUrl();
	    }
                
        // Values are concatenated unchanged. A client with no manager entry gets the text "null"
        // as user and pswd, because Java string concatenation turns a null into "null".
        statUrl = statUrl+"?user="+login+"&pswd="+password+"&midAuth="+cfg.getMid()
                +"&backUrl="+backUrl;

		 
		return new ActionForward( statUrl , true);
    }

}
