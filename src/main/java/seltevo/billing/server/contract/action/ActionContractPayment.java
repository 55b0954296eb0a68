/*
 * Returns one payment, chosen by the "id" parameter and loaded through PaymentDao, as a "payment"
 * element holding its date, payment type id, formatted sum and comment.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.common.Utils;

@Deprecated
public class ActionContractPayment extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        int id = getIntParameter("id", -1);
        // Ids of 0 or below, including a missing parameter, fail before the database is read.
        if (id <= 0) throw new BGIllegalArgumentException();

        final PaymentDao dao = new PaymentDao(con);
        Payment payment = dao.get(id);

        // A null result from the DAO is treated as a missing payment and raised as a BGException
        // naming the id, so the caller gets an error rather than an empty response.
        if(payment!=null){
            Element paymentEl = createElement(rootNode, "payment");
            paymentEl.setAttribute("date", TimeUtils.formatDate(payment.getDate()));
            paymentEl.setAttribute("pt", String.valueOf(payment.getTypeId()));
            paymentEl.setAttribute("summa", Utils.formatBigDecimalSumm(payment.getSum()));
            paymentEl.setAttribute("comment", payment.getComment());
        }else throw new BGException("платёж id="+id+" не найден");

    }
}
