/*
 * Reuses ActionShowBalance loading to render a balance page through JSP, copying the loaded
 * period, payment, charge and account lists and four sums into dataMap.
 */
package seltevo.billing.server.contract.action.web;

import seltevo.billing.common.KernelConst;
import seltevo.billing.server.ActionResultContentType;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.Utils;

public class ActionGetBalance extends ActionShowBalance {
    @Override
    public void doAction() throws BGMessageException {
        request.setAttribute("contentType", ActionResultContentType.jsp);
        super.loadData();
        dataMap.put("month", mm);
        dataMap.put("year", yy);
        dataMap.put("paymentList", paymentList);
        dataMap.put("paymentTypeMap", paymentTypeMap);
        dataMap.put("chargeList", chargeList);
        dataMap.put("accountList", accountList);
        dataMap.put("summa1", Utils.formatBigDecimalSumm(summa1));
        dataMap.put("summa2", Utils.formatBigDecimalSumm(summa2));
        dataMap.put("summa3", Utils.formatBigDecimalSumm(summa3));
        dataMap.put("summa4", Utils.formatBigDecimalSumm(summa4));
        // summa5 is derived as summa1 plus summa2 minus summa3 minus summa4; for example, 100, 20,
        // 30 and 10 give 80.
        dataMap.put("summa5", Utils.formatBigDecimalSumm(summa1.add(summa2).subtract(summa3).subtract(summa4)));
        dataMap.put("limit", Utils.formatBigDecimalSumm(contract.getBalanceLimit()));

        // The flag is only put when at least one sub-contract with independent balance exists;
        // otherwise the key is absent from dataMap.
        if (cm.getSubContracts(cid, KernelConst.SUB_MODE_INDEPEND_BALANCE).size() > 0) {
        	dataMap.put("has_independent_subs", "1");
        }
    }
}
