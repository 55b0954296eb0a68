/*
 * Edits a payment. It fills a Payment from request parameters and passes it, together with the raw
 * distribution string, to the PaymentService registered for this module. The id list returned by
 * the service is written to the response root as an id attribute.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.PaymentService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.common.Utils;

/**
 * Редактирование платежа на договоре.
 */
@Deprecated
public class ActionUpdateContractPayment
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        Payment payment = new Payment();
        payment.setId(this.getIntParameter("id", -1));
        payment.setDate  (this.getDateParameter      ("date"));
        // A missing sum becomes zero instead of failing the request.
        payment.setSum   (this.getBigDecimalParameter("summa", BigDecimal.ZERO));
        payment.setComment  (this.getParameter       ("comment", ""));
        payment.setContractId(this.getIntParameter("cid", -1));
        payment.setTypeId(this.getIntParameter("pt", -1));
        String distribution = this.getParameter("distribution");
        List<Integer> list =
            this.context
                .getService(PaymentService.class, this.mid)
                .paymentUpdate(payment, distribution);
        // Utils.toString joins the list returned by paymentUpdate into a single attribute value.
        this.rootNode.setAttribute("id", Utils.toString(list));
    }
}
