/*
 * Switches a contract between debit and credit mode. It updates the contract row, appends a row to
 * log_contract_mode with the current time and user, and queues a contract-modified event to be
 * published after commit.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractModifiedEvent;

/**
 * Обновление режима работы с договором кредит/дебет
 *
 */
public class ActionUpdateContractMode
extends ActionBase
{
    /**
     * Изменение режима работы с договором кредит/дебет.
     * Если <b>cid</b> или <b>value</b> не задан, ничего не делает.
     * @throws SQLException Ошибка работы с БД.
     */
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        // This local cid shadows the inherited one, so the request's cid parameter picks the
        // contract.
        final int cid   = getIntParameter  ("cid", -1);
        final String value = getParameter("value");
        if (cid < 0 || value == null ) {
            return ;
        }
        String query = "UPDATE contract SET mode=? WHERE id=?";
        PreparedStatement ps = con.prepareStatement (query);
        // Only the exact string "debet" maps to 1; any other non-null value stores 0.
        ps.setInt(1, "debet".equals(value) ? 1 : 0 );
        ps.setInt(2, cid );
        ps.executeUpdate ();
        ps.close ();

        query = "INSERT INTO log_contract_mode VALUES ( now(), ?, ?, ? )";
        ps = con.prepareStatement (query);
        ps.setInt(1, userID);
        // The logged mode is derived the same way as the update, so the log row matches the
        // contract row.
        ps.setInt(2, "debet".equals(value) ? 1 : 0 );
        ps.setInt(3, cid );
        ps.executeUpdate ();
        ps.close ();
    
        this.context.publishAfterCommit(new ContractModifiedEvent(this.userID, cid));
    }
}
