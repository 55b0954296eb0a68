/*
 * Struts action that only prints a marker line to standard output. It returns a null forward, so
 * Struts performs no forward and the response is left as it is.
 */
package ru.seltevo.bgbilling.kernel.wifi.portal.struts.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ActionTest extends Action {

    public ActionForward execute(ActionMapping mapping, ActionForm actionFrom,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        System.out.println(" TEST !!!!!!!!!!!!!!!!!");
        return null;
    }

}
