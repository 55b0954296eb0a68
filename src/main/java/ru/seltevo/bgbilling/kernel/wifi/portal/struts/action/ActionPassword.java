/*
 * Struts action for the password reminder form. Without a "submit" parameter it just shows the
 * "input" forward. On submit it checks the e-mail and asks the WiFiAgent from the context
 * attribute "wifiAgent" to send the passwords. It returns "ok" on success, or "input" with an
 * "error" request attribute.
 */
package ru.seltevo.bgbilling.kernel.wifi.portal.struts.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import ru.seltevo.bgbilling.kernel.wifi.WiFiAgent;
import ru.seltevo.common.Utils;

public class ActionPassword extends Action {

    public ActionForward execute(ActionMapping mapping, ActionForm actionFrom,
	    HttpServletRequest request, HttpServletResponse response)
	    throws Exception {

	boolean submit = request.getParameter("submit") != null;
	
	if( submit ){
		String email = request.getParameter("email");
		String error = null;
		if( Utils.isEmptyString(email) ){
		    error = "Вы забыли ввести e-mail";
		    addError(request, error);
		    return mapping.findForward("input");
		
		}
		if (!email.matches("^[a-zA-Z0-9_\\.\\-]+\\@([a-zA-Z0-9\\-]+\\.)+[a-zA-Z0-9]{2,}$")) {
		    error = "Введен неверный адрес. Пожалуйста повторите набор";
		    addError(request, error);
		    return mapping.findForward("input");
		}
		    
		// A null result counts as success; any other string is shown to the user as the error
		// text.
		error = sendPasswords( email );
		if( error != null ){
		  addError(request, error);
		  return mapping.findForward("input");
		}
		return mapping.findForward("ok");
	}
    return mapping.findForward("input");
	
    }
    
    private void addError(HttpServletRequest request, String error){
        request.setAttribute( "error", error );    	
    }
    
    private String sendPasswords( String email ){
        WiFiAgent agent = (WiFiAgent)servlet.getServletContext().getAttribute("wifiAgent");
        return agent.sendPasswords( email );
    }


}
