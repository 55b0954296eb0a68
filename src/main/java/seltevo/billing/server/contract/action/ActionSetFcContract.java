/*
 * Sets a contract's fc flag to 0 or 1 and logs the change in log_contract_face with the current
 * time, the acting user, the new value and the contract id.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;

public class ActionSetFcContract extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        // The default of -1 fails the 0/1 test below, so a missing value changes nothing.
        int fc = getIntParameter("value", -1);
        // cid is the inherited field, not a request parameter here. Any value other than 0 or 1 is
        // ignored without an error.
        if ((cid > -1) && ((fc == 0) || (fc == 1))) {
            ContractManager contractManager = new ContractManager(con);
            Contract contract = contractManager.getContractById(cid);
            contract.setFc(fc);
            contractManager.updateContract(contract);
            // The insert is positional, so the table's columns must run time, user, value,
            // contract in that order.
            String query = "INSERT INTO log_contract_face VALUES ( now(), ?, ?, ? )";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, userID);
            ps.setInt(2, fc);
            ps.setInt(3, cid);
            ps.executeUpdate();
            ps.close();
        }
    }
}
