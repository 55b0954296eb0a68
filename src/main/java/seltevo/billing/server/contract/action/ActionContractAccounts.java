/*
 * Fills the account section for the period returned by getPeriod. It passes that period, with a
 * new ContractManager on the current connection, to the inherited balanceAccount.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;

public class ActionContractAccounts extends ActionContractBalanceBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        final ContractManager contractManager = new ContractManager(con);
        balanceAccount(getPeriod(), contractManager);
    }
}
