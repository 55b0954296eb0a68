/*
 * Shows one notification through JSP and marks it read. When an id is given, the bare id is stored
 * under contractNotification first. It is replaced by the notification object only if that
 * notification exists and belongs to cid. Without an id parameter nothing is put.
 */
package seltevo.billing.server.contract.action.web;

import seltevo.billing.server.ActionResultContentType;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractNotification;
import seltevo.billing.server.contract.bean.ContractNotificationManager;

public class ActionNotification extends ActionBase {
    @Override
    public void doAction() throws Exception {
        request.setAttribute("contentType", ActionResultContentType.jsp);
        int id = getIntParameter("id", -1);
        ContractNotificationManager cnm = new ContractNotificationManager(con);
        ContractNotification contractNotification = cnm.getNotification(id);
        if( id != -1) {
            dataMap.put("contractNotification", id);
            if(contractNotification != null && contractNotification.getContractId() == cid ) {
                dataMap.put("contractNotification", contractNotification);
                // The update is only issued while the flag is unset, so repeated views write
                // nothing.
                if( !contractNotification.isRead() ) {
                    contractNotification.setRead(true);
                    cnm.updateNotification(contractNotification);
                }
                
            }
        }
    }
}
