/*
 * Sets or clears a free-text address parameter of a contract from request parameters. An empty
 * address string deletes the stored value for the contract and parameter. Any other string
 * replaces it with a value that carries only the text and a comment, with no house link. A missing
 * pid, contract id or address raises an exception instead.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractAddressParamValue;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;

public class ActionAddAddressCustom
    extends ActionBase
{
    public void doAction() throws SQLException, BGException
    {
        int pid = getIntParameter("pid", -1);
        String address = getParameter("address");

        // cid is the inherited contract id, and -1 counts as absent here, just as it does for pid.
        if(pid != -1 && cid != -1 && address != null)
        {
            ContractParameterManager contractParameterManager = new ContractParameterManager(con);

            if(address.equals(""))
            {
                contractParameterManager.deleteAddressParam(cid, pid, userID);
            }
            else
            {
                ContractAddressParamValue value = new ContractAddressParamValue();
                value.setAddress(address);
                value.setComment(getParameter("comment"));
                // A blank room and house id -1 keep the value from being tied to any house record.
                value.setRoom("");
                value.setHouseId(-1);

                contractParameterManager.updateAddressParam(cid, pid, value, userID);
            }
        }
        else
            throw new BGException("Недостаточно параметров для выполнения запроса");
    }
}
