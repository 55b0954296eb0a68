/*
 * Base Struts action that gives subclasses the login and password stored in the shared
 * WiFiManager's IpInfo for a client address. Both methods convert the address with WiFiUtil.getIp,
 * look it up in manager.getIpHash(), and return null when there is no entry, e.g. for a client
 * that never logged in.
 */
package ru.seltevo.bgbilling.kernel.wifi.portal.struts.action;

import org.apache.struts.action.Action;

import ru.seltevo.bgbilling.kernel.wifi.WiFiManager;
import ru.seltevo.bgbilling.kernel.wifi.common.IpInfo;
import ru.seltevo.bgbilling.kernel.wifi.common.WiFiUtil;

public class ActionBase extends Action {

    protected String getUserLogin(String ip){
        String result = null;
        WiFiManager manager = (WiFiManager)servlet.getServletContext().getAttribute("manager");
        IpInfo info = manager.getIpHash().get(WiFiUtil.getIp(ip));
        if (info != null) {
            result = info.getLogin();
        }
        return result;
    }

    protected String getUserPasswd(String ip){
        String result = null;
        WiFiManager manager = (WiFiManager)servlet.getServletContext().getAttribute("manager");
        IpInfo info = manager.getIpHash().get(WiFiUtil.getIp(ip));
        if (info != null) {
            result = info.getPasswd();
        }
        return result;
    }

}
