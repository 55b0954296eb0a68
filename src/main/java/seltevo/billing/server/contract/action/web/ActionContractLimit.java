/*
 * Shows a contract's credit limit on a JSP page and lets the user lower it for some days. doAction
 * reads the year, month, amount and day count, then loads the contract and its limit parameters
 * through reloadClp. Only when the amount and days are both positive on a debit-balance contract
 * does it validate them and call lowLimit. The field clp is shared by doAction and reloadClp and
 * holds the latest loaded parameters. Whatever happens, the page gets the current limit and that
 * month's limit movements.
 */
package seltevo.billing.server.contract.action.web;

import seltevo.billing.server.ActionResultContentType;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.LimitManager;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.event.events.ContractLimitUserLow;
import ru.seltevo.bgbilling.kernel.event.events.LimitChangedEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.SystemLimitChangedEvent;
import ru.seltevo.common.Utils;

public class ActionContractLimit extends ActionBase {
    /**
     * Null after reloadClp fails with a message; doAction then skips lowering and leaves the
     * parameters out of the page data.
     */
    private LimitManager.ContractLimitParameters clp = null;
    /**
     * Word endings for day counts 1 to 10, passed to the page so it can choose the form that goes
     * with a count.
     */
    private static final Map<Integer, String> dMap = new HashMap<Integer, String>();

    static {
        dMap.put(1, " день");
        dMap.put(2, " дня");
        dMap.put(3, " дня");
        dMap.put(4, " дня");
        dMap.put(5, " дней");
        dMap.put(6, " дней");
        dMap.put(7, " дней");
        dMap.put(8, " дней");
        dMap.put(9, " дней");
        dMap.put(10, " дней");
    }

    @Override
    public void doAction() throws SQLException, BGException {
        request.setAttribute("contentType", ActionResultContentType.jsp);

        Calendar now = new GregorianCalendar();

        int yy = getIntParameter("year", now.get(Calendar.YEAR));
        int mm = getIntParameter("month", now.get(Calendar.MONTH) + 1);
        int days = getIntParameter("days", 0);
        BigDecimal summ = getBigDecimalParameter("summ", BigDecimal.ZERO);
        LimitManager lm = new LimitManager(con);
        ContractManager cm = new ContractManager(con);
        Contract contract = cm.getContractById(cid);
        try {
            reloadClp(lm, contract);
            // The amount and days default to zero, so a request without them only views the limit.
            if (clp != null && (summ.compareTo(BigDecimal.ZERO) > 0 && days > 0) && contract.getBalanceMode() == Contract.DEBET_BALANCE_MODE) {
                if ((summ.compareTo(clp.minSumm) < 0 || summ.compareTo(clp.maxSumm) > 0)) {
                    throw new BGMessageException("Сумма должна быть в пределах от "
                            + Utils.formatBigDecimalSumm(clp.minSumm)
                            + " до "
                            + Utils.formatBigDecimalSumm(clp.maxSumm));
                }
                if ((days < clp.minDays) || (days > clp.maxDays)) {
                    throw new BGMessageException("Количество дней должно быть в пределах от "
                            + clp.minDays
                            + " до "
                            + clp.maxDays);
                }

                // Example: limit 0, amount 500 and minimum limit -1000 give -500, which passes;
                // amount 1500 gives -1500, which is rejected.
                if (contract.getBalanceLimit().subtract(summ).compareTo(clp.minLimit) < 0) {
                    throw new BGMessageException("Понижение лимита ниже "
                            + Utils.formatBigDecimalSumm(clp.minLimit)
                            + " невозможно.");
                }
                lm.lowLimit(cid, summ, days);
                // Read again so the events and the page carry the limit after lowering, not the
                // value loaded before.
                contract = cm.getContractById(cid);
                context.publishAfterCommit(new ContractLimitUserLow(userID, cid, summ, days));
                context.publishAfterCommit(new SystemLimitChangedEvent(cid, contract.getBalanceLimit()));
                context.publishAfterCommit(new LimitChangedEvent(cid, contract.getBalanceLimit()));
                // Reloaded because the parameters are computed from the contract, whose limit has
                // just changed.
                reloadClp(lm, contract);
            }
        } finally {
            // In finally, so the limit and movements still reach the page when a validation
            // message is thrown.
            dataMap.put("limit", contract.getBalanceLimit());
            dataMap.put("moveList", lm.getUserLimitMove(cid, yy, mm));
        }
        dataMap.put("year", yy);
        dataMap.put("month", mm);
        dataMap.put("dMap", dMap);
        if (clp != null) {
            dataMap.put("contractLimitParameters", clp);
        }
    }

    private void reloadClp(LimitManager lm, Contract contract) throws BGException {
        try {
            // Cleared first, so a failed load leaves null rather than the parameters of an earlier
            // call.
            clp = null;
            clp = lm.getContractLimitParameters(setup, contract);
        } catch (BGMessageException e) {
            // Only message exceptions are caught and shown; any other BGException still leaves
            // doAction.
            setMsg(e.getMessage());
        }
    }
}
