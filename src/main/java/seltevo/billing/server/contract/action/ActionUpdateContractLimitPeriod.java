/*
 * Changes a contract's balance limit by a delta and records that change with an end date. The new
 * limit, the current limit plus the delta, is saved with the period passed as text, and two limit
 * events are queued for after commit. A row in contract_limit_period then stores the user, the
 * contract, the date period days from now, and the delta itself.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.LimitManager;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.event.events.LimitChangedEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.SystemLimitChangedEvent;

public class ActionUpdateContractLimitPeriod extends ActionBase {
    @Override
    public void doAction() throws SQLException, BGException {
        // limit is an amount added to the current limit, not the new limit, and it may be
        // negative. A missing value adds zero.
        BigDecimal limit = getBigDecimalParameter("limit", BigDecimal.ZERO);
        int period = getIntParameter("period", -1);
        String comment = getParameter("comment", "");

        // Uses the inherited cid. A period of 0 passes and yields today's date below.
        if ((cid < 1) || (period < 0))
            throw new BGMessageException("Ошибка в параметрах cid=" + cid + "; period=" + period);

        ContractManager cm = new ContractManager(con);
        Contract contract = cm.getContractById(cid);
        LimitManager limitManager = new LimitManager(con);

        // An unknown contract makes the action do nothing, with no error.
        if (contract != null) {
            BigDecimal current_limit = contract.getBalanceLimit();
            // For example, a current limit of 100 and limit 50 give a new limit of 150.
            BigDecimal new_limit = current_limit.add(limit);
            // устанавливаем новый лимит
            limitManager.updateContractLimit(userID, new_limit, cid, comment, String.valueOf(period));
            // информируем о свершившемся факте
            context.publishAfterCommit(new SystemLimitChangedEvent(cid, new_limit));
            context.publishAfterCommit(new LimitChangedEvent(cid, new_limit));
            // запоминаем, на сколько и до какой даты изменён лимит
            Calendar dt = new GregorianCalendar();
            // Counts from the current date and time. Adding DAY_OF_YEAR rolls into the next year
            // when needed, so period 7 gives the date one week ahead.
            dt.add(Calendar.DAY_OF_YEAR, period);
            String query = "INSERT INTO contract_limit_period ( uid, cid, dt, value ) VALUES( ?, ?, ?, ? )";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, userID);
            ps.setInt(2, cid);
            ps.setDate(3, TimeUtils.convertCalendarToSqlDate(dt));
            // The delta is stored here, not the resulting limit, so the row records how much the
            // limit was changed.
            ps.setBigDecimal(4, limit);
            ps.executeUpdate();
            ps.close();
        }
    }
}
