/*
 * Lists the contract's payments for the requested period by passing getPeriod() and a
 * ContractManager on the shared connection to the inherited balancePayments.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;

public class ActionContractPayments extends ActionContractBalanceBase {

    @Override
    public void doAction() throws SQLException, BGException {
        balancePayments(getPeriod(), new ContractManager(con));
    }
}
