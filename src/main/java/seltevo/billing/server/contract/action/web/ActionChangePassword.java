/*
 * JSP action that changes the contract password when the request's command is "change". It passes
 * pswd1 and pswd2 to the inherited updatePassword. On success it sets status "ok" and writes a
 * password log item with the current time, contract cid and user id -1.
 */
package seltevo.billing.server.contract.action.web;

import seltevo.billing.server.ActionResultContentType;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPasswordLogItem;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractPasswordLogDao;

public class ActionChangePassword
    extends ActionBase
{
    @Override
    public void doAction() throws BGMessageException
    {
        request.setAttribute("contentType", ActionResultContentType.jsp);
        // "n" stays the status for any other command, or when the change fails with an exception.
        dataMap.put("status", "n");

        if ("change".equals(getParameter("command", "")))
        {
            try
            {
                if (updatePassword(getParameter("pswd1"), getParameter("pswd2")))
                {
                    dataMap.put("status", "ok");
                    ContractPasswordLogItem logItem = new ContractPasswordLogItem();
                    logItem.setDatetime(new Date());
                    logItem.setContractId(cid);
                    // The log item uses a fixed user id of -1, not the userID given to the
                    // password event.
                    logItem.setUserId(-1);
                    new ContractPasswordLogDao(con).addContractPasswordLogItem(logItem);
                }
            }
            catch (BGException e)
            {
                // A BGException from the update or from logging is rethrown as a
                // BGMessageException carrying only its message.
                throw new BGMessageException(e.getMessage());
            }
        }
    }
}
