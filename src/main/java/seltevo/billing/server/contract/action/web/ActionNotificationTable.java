/*
 * Lists cid's notifications through JSP, first deleting one when the command parameter is delete.
 * Deletion needs a positive id whose notification exists and belongs to cid; anything else is
 * silently ignored, and the list is still returned.
 */
package seltevo.billing.server.contract.action.web;

import seltevo.billing.server.ActionResultContentType;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractNotification;
import seltevo.billing.server.contract.bean.ContractNotificationManager;

public class ActionNotificationTable extends ActionBase {
  
    @Override
    public void doAction() throws Exception {
        request.setAttribute("contentType", ActionResultContentType.jsp);

        ContractNotificationManager cnm = new ContractNotificationManager(con);
        if( "delete".equals(getParameter("command")) ) {
            int id = getIntParameter("id", -1);
            if( id > 0 ) {
                // удалять можно только уведомления своего договора
                ContractNotification notification = cnm.getNotification(id);
                if( notification != null && notification.getContractId() == cid ) {
                    cnm.deleteNotification(id);
                }
            }
        }
         // The list is read after any deletion, so it already leaves out the deleted notification.
         dataMap.put("notificationList", cnm.getNotificationList(cid));
    }
}
