/*
 * Changes a contract's start date. When closed-period checking applies to this action, module and
 * user, the old and new dates are first handed to the closed-period checker.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;

public class ActionUpdateContractDate1 extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        // The contract id comes from request parameter "id", not from the inherited cid.
        int cid = getIntParameter("id", -1);
        Date value = getDateParameter("value");

        ContractManager contractManager = new ContractManager(con);
        Contract contract = contractManager.getContractById(cid);
        if (contract == null) {
            // The message reads "Contract does not exist!".
            throw new BGMessageException("Договор не существует!");
        }
        Calendar closedDate = null;
        // The checker returns a date only when checking is enabled for this action name, module
        // and user. Only in that case are both the old and new start dates passed to
        // checkDatesForUpdate, before the new date is set and saved.
        if ((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionUpdateContractDate1", mid, userID)) != null) {
            Date olddate1 = contract.getDateFrom();
            ClosedDateChecker.checkDatesForUpdate(closedDate, olddate1, value);
        }
        contract.setDateFrom(value);
        contractManager.updateContract(contract);
    }
}
