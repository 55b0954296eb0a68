/*
 * Passes one charge, built from the request parameters, to the ChargeService of module mid through
 * chargeUpdate. The id that call returns is written to the root element as attribute "id".
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.ChargeService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;

@Deprecated
public class ActionUpdateContractCharge extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        int id = getIntParameter("id", -1);
        Date date = getDateParameter("date");
        // A missing sum becomes zero and a missing comment becomes an empty string.
        BigDecimal summa = getBigDecimalParameter("summa", BigDecimal.ZERO);
        String comment = getParameter("comment", "");
        int cid = getIntParameter("cid", -1);
        int pt = getIntParameter("pt", -1);

        // Arguments are in the order the Charge constructor takes them. The second argument is
        // fixed at 0, and the last one is always null here.
        Charge charge = new Charge(id, 0, cid, pt, date, comment, summa, null);

        rootNode.setAttribute("id", String.valueOf(context.getService(ChargeService.class, mid).chargeUpdate(charge)));
    }
}
