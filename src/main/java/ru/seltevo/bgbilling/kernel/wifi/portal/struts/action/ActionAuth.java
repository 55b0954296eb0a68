/*
 * Struts action behind the portal login form. A submitted form is accepted in two cases:
 * WiFiManager already lists the client address as alive, or RadiusUtil gets a RADIUS Access-Accept
 * for the credentials. A new acceptance registers an IpInfo in the manager, runs the start script
 * with reply attributes chosen by config, and redirects to the saved "originalTarget" or to "/".
 * Any other outcome renders the "authFailed" forward with the login page data and, where set, an
 * "error" message. The cfg, manager, radiusUtil and scriptUtil helpers are read from servlet
 * context attributes on each use.
 */
package ru.seltevo.bgbilling.kernel.wifi.portal.struts.action;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusDictionary;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.wifi.GlobalConfig;
import ru.seltevo.bgbilling.kernel.wifi.WiFiManager;
import ru.seltevo.bgbilling.kernel.wifi.common.IpInfo;
import ru.seltevo.bgbilling.kernel.wifi.common.WiFiUtil;
import ru.seltevo.bgbilling.kernel.wifi.util.RadiusUtil;
import ru.seltevo.bgbilling.kernel.wifi.util.ScriptUtil;
import ru.seltevo.bgbilling.server.util.ServletUtils;
import ru.seltevo.common.Utils;

public class ActionAuth extends Action {

    private static Logger log = Logger.getLogger(ActionAuth.class);

    public ActionForward execute(ActionMapping mapping, ActionForm actionFrom,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        String login = request.getParameter("login");
        String passwd = request.getParameter("password");
        GlobalConfig cfg = (GlobalConfig) servlet.getServletContext().getAttribute("cfg");
        
        // The realm is read from the form only when realms are enabled; null is passed otherwise.
        String realm = cfg.isUseRealm() ? request.getParameter("realm") : null;
        String ip = ServletUtils.getIpFromHeader(request, cfg.getHeaderNameRemoteAddress());
        // Only the presence of "submitted" counts, not its value; without it the form is simply
        // shown.
        boolean submitted = request.getParameter("submitted") != null;

        WiFiManager manager = (WiFiManager) servlet.getServletContext().getAttribute("manager");
        // Short-circuit: an address that is already alive skips RADIUS entirely, so no new session
        // is registered and no script is run.
        if (submitted && (manager.isIpAlive(WiFiUtil.getIp(ip), false) || checkAuth(login, passwd, ip, realm, request))) {
        	
        	String target = (String)request.getSession().getAttribute( "originalTarget" );
        	// A saved target takes priority over the root path.
        	if( !Utils.isEmptyString( target ) )
        		return new ActionForward( target, true );
        	
        	// Reached only when no usable target was stored in the session.
        	request.getSession().removeAttribute( "originalTarget" );
            return new ActionForward("/", true);
        }
        
        // These attributes feed the login page, both for a first visit and after a failed attempt.
        request.setAttribute("cardLink", cfg.getCardLink() );
        if (cfg.isUseRealm())
            request.setAttribute("realms", cfg.getRealms());
        
        // The attribute is set only when the flag is true, so otherwise the page finds it absent
        // rather than false.
        if (cfg.isRemindPassword()) {
        	request.setAttribute( "remindPassword", cfg.isRemindPassword() );
        }
        
        if( !Utils.isEmptyString(cfg.getPortalHttpsUrl()) )
        	request.setAttribute( "securityLink", cfg.getPortalHttpsUrl() );
        
        return mapping.findForward("authFailed");
    }


    /**
     * Returns true only on Access-Accept. An empty login or password sets an error without
     * contacting RADIUS. An exception anywhere in the try block, even after acceptance, is printed
     * and leaves the result false with no error attribute.
     */
    private boolean checkAuth(String login, String passwd,
          String ip, String realm, HttpServletRequest request) {
        RadiusUtil radiusUtil = (RadiusUtil)servlet.getServletContext().getAttribute("radiusUtil");
        boolean result = false;
        if (Utils.isEmptyString(login) || Utils.isEmptyString(passwd)){
            String error = "Вы должны заполнить логин и пароль";
            request.setAttribute("error", error);
        } else {

            try {
                //checking auth with RADIUS
                String acctSessionId = ip + "_" + System.currentTimeMillis();
                RadiusPacket response = radiusUtil.authUser(login, passwd, ip, realm, acctSessionId);
                log.info("checking authentication...");
                // code 2 = Access-Accept
                if (response!=null && response.getCode() == RadiusPacket.ACCESS_ACCEPT) {
                    log.info("authentication accepted!!");
                    // The manager entry is added before the script runs, so the client already
                    // counts as alive if the script step fails.
                    sendWiFiAddSignal(ip, login, passwd, acctSessionId);

                    runScript(response, ip);

                    result = true;
                } else {
                    log.info("authentication rejected!!");
                    // Handles both a null reply and a reply with any non-accept code.
                    addAuthErrorToRequest(request, response);
                }
            } catch (Exception e) {
                e.printStackTrace();
            };
        }
        return result;
    }



    /**
     * Builds the ordered argument list for ScriptUtil.runStartScript from the reply attributes
     * listed in cfg.getAuthAttrs. Each config map gives "vendorCode", "attrCode" and "type", and
     * the arguments keep the config list order. A null value, or a type other than "integer" or
     * "string", empties the list before throwing, so the script still runs but with no arguments.
     * Other exceptions, such as an unparsable code, keep the values gathered so far.
     */
    private void runScript(RadiusPacket response, String ip) {
        GlobalConfig cfg = (GlobalConfig) servlet.getServletContext().getAttribute("cfg");
        List<Map<String, String>> authAttrs = cfg.getAuthAttrs();
        RadiusUtil radiusUtil = (RadiusUtil) servlet.getServletContext().getAttribute("radiusUtil");
        ScriptUtil scriptUtil = (ScriptUtil) servlet.getServletContext().getAttribute("scriptUtil");
        List<String> atrList = new ArrayList<String>();
        try {
            for( Map<String, String> map : authAttrs ){
                // Integer.valueOf throws NumberFormatException for a missing or non-numeric code,
                // and that exception is caught by the catch below.
                Integer vendorCode = Integer.valueOf(map.get("vendorCode"));
                Integer attrCode =Integer.valueOf( map.get("attrCode"));
                String type = map.get("type");
                String param = null;
                if (type.equals("integer")){
                    Integer value = radiusUtil.getIntAtrrubuteValue(response, vendorCode, attrCode);
                    if (value!=null)
                    	param = value.toString();                   
                } else if (type.equals("string")){
                     param = radiusUtil.getStringAtrrubuteValue(response, vendorCode, attrCode);
                }
                if (param == null){
                    atrList.clear();
                    throw new RuntimeException("Value for vendor code = "+vendorCode+" and attribute code = "+attrCode+" is NULL!!");
                } else {
                    atrList.add(param);
                }
            }
        } catch (Exception e) {
            log.error("", e);
        }
        scriptUtil.runStartScript(ip, atrList);
    }

    /**
     * Registers the address together with the current time, login and session id. The password is
     * stored as well, so ActionBase.getUserPasswd can return it later.
     */
    private void sendWiFiAddSignal(String ip, String login, String passwd, String acctSessionId) throws IOException {
        WiFiManager manager = (WiFiManager)servlet.getServletContext().getAttribute("manager");
        IpInfo info = new IpInfo(WiFiUtil.getIp(ip), (new Date()).getTime(), login, acctSessionId);  
        info.setPasswd(passwd);
        manager.add(info);
    }

    private void addAuthErrorToRequest(HttpServletRequest request, RadiusPacket response) {
        if (response == null) {
            request.setAttribute("error", "Ошибка авторизации - обратитесь к администратору");
            return;
        }
        if (response.getCode() != RadiusPacket.ACCESS_ACCEPT) {
            String error = "";
            // error code is taken from attribute 18 (Reply-Message)
            int errorCode = Utils.parseInt( response.getStringAttribute(-1, RadiusDictionary.Reply_Message, null ) );
            switch (errorCode) {
                case 14:
                    error = "Неверный логин ";
                    break;
                case 4:
                    error = "У вас недостаточно средств на счету  ";
                    break;
                case 2:
                    error = "Неверный пароль ";
                    break;
                default:
                    error = "Ошибка авторизации - обратитесь к администратору ";

            }
            request.setAttribute("error", error);
        }
    }

}
