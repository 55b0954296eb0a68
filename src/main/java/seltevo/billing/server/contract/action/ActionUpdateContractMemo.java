/*
 * Builds a contract memo from request parameters plus the inherited user and contract ids, then
 * hands it to the memo manager to save.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractMemo;
import seltevo.billing.server.contract.bean.ContractMemoManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;

public class ActionUpdateContractMemo extends ActionBase 
{
    @Override
    public void doAction() throws SQLException, BGException 
    {
        ContractMemo memo = new ContractMemo();
        // When the request has no id, the memo gets -1, and the manager decides what that means.
        memo.setId(getIntParameter("id", -1));
        memo.setUserId(userID);
        memo.setContractId(cid);
        memo.setSubject(getParameter("subject", ""));
        memo.setComment(getParameter("comment", ""));
        // Only the text "true", in any letter case, makes the memo visible; any other value, or no
        // value, gives false.
        memo.setVisibled(Boolean.parseBoolean(getParameter("visibled", "false")));
        new ContractMemoManager(con).updateMemo(memo);
    }
}
