/*
 * Lists the contract's charges for the requested period through the inherited balanceCharges,
 * using this action's connection.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;

public class ActionContractCharges extends ActionContractBalanceBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        balanceCharges(getPeriod(), new ContractManager(con));
    }
}
