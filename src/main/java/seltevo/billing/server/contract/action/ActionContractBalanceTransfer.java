/*
 * Moves money from the contract given by cid to the sub-contracts listed in the "distribution"
 * parameter, as a payment on each target and a matching charge on the source. The request is
 * checked first: date, future-date setting, both transfer types from setup, the source contract
 * and its activity on the date. Every id:sum pair is then parsed and its contract validated before
 * anything is written, so one bad pair stops the whole transfer with no records saved. For each
 * pair the payment and the charge are saved, both balances are recomputed, and events are queued
 * through publishAfterCommit; the new payment ids go back in the "ids" attribute.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ChargeEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ContractBalanceChangedEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentEvent;
import ru.seltevo.common.Utils;

public class ActionContractBalanceTransfer extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        cid = getIntParameter("cid", -1);
        Date date = getDateParameter("date");
        String distribution = getParameter("distribution");

        if (cid <= 0 || date == null)
            throw new BGIllegalArgumentException();

        // A future date is refused unless allow.future.payment is non-zero: dateBefore(now, date)
        // is true when the date lies after the current moment.
        if (setup.getInt("allow.future.payment", 0) == 0 && TimeUtils.dateBefore(new Date(), date)) {
            throw new BGMessageException("Запрещены приходы с датой позднее текущей");
        }


        // Both record types must come from setup; 0, the default when a key is missing, means not
        // configured and stops the action before any lookup.
        int paymentTransferType = setup.getInt("transfer.payment.type", 0);
        int chargeTransferType = setup.getInt("transfer.charge.type", 0);
        if (paymentTransferType == 0 || chargeTransferType == 0) {
            throw new BGMessageException("В настройках не задан тип расхода и прихода для переноса (transfer.payment.type и transfer.charge.type)!");
        }

        ContractManager contractManager = new ContractManager(con);
        Contract contract = contractManager.getContractById(cid);
        if (contract == null) {
            throw new BGMessageException("Договор не найден");
        }

        // The date must fall inside the source contract's dateFrom..dateTo range; each target
        // contract is checked the same way in the parsing loop.
        if (!TimeUtils.dateInRange(TimeUtils.convertDateToCalendar(date),
                TimeUtils.convertDateToCalendar(contract.getDateFrom()),
                TimeUtils.convertDateToCalendar(contract.getDateTo())))
        {
            throw new BGMessageException("Договор " + contract.getTitle() + " неактивен в момент платежа!");
        }

        List<DistributeData> paymentDistribution = new ArrayList<DistributeData>();

        // A blank distribution leaves the list empty, so nothing is written and no "ids" attribute
        // is set.
        if (Utils.notBlankString(distribution))
        {
            for (String pair : Utils.toList(distribution)) {
                // Each item must have exactly the form id:sum, for example "12:100.50" gives
                // contract 12 and 100.50; items with more or fewer colon parts are skipped without
                // error.
                String[] tokens = pair.split("\\:");
                if (tokens.length == 2) {
                    int contractId = Utils.parseInt(tokens[0]);

                    DistributeData data = new DistributeData();
                    // A sum that does not parse becomes zero, so the pair still produces a zero
                    // payment and a zero charge.
                    data.summa = Utils.parseBigDecimal(tokens[1], BigDecimal.ZERO);
                    paymentDistribution.add(data);


                    data.contract = contractManager.getContractById(contractId);
                    if (data.contract == null) {
                        throw new BGMessageException("Не найден договор с кодом "+contractId);
                    }
                    if (!TimeUtils.dateInRange(TimeUtils.convertDateToCalendar(date),
                            TimeUtils.convertDateToCalendar(data.contract.getDateFrom()),
                            TimeUtils.convertDateToCalendar(data.contract.getDateTo())))
                    {
                        throw new BGMessageException("Договор " + data.contract.getTitle() + " неактивен в момент платежа!");
                    }
                }
            }
        }

        PaymentDao pm = new PaymentDao(con);
        ChargeDao cm = new ChargeDao(con);

        BalanceUtils bu = new BalanceUtils(con);

        if (paymentDistribution.size() > 0)
        {
            StringBuilder ids = new StringBuilder();

            for (DistributeData data : paymentDistribution)
            {
                Payment payment = new Payment();
                payment.setTypeId(paymentTransferType);
                payment.setContractId(data.contract.getId());
                payment.setDate(date);
                payment.setSum(data.summa);
                payment.setComment("Перенос средств с супердоговора");
                payment.setUserId(userID);

                // The payment id is read only after pm.update, so saving must come before the id
                // is appended.
                pm.update(payment);

                if(ids.length() > 0) {
                    ids.append(",");
                }
                
                ids.append(payment.getId());

                // Recomputes the target's balance from the payment date onward for each pair.
                bu.updateBalance(payment.getDate(), data.contract);

                context.publishAfterCommit(new PaymentEvent(0, payment));
                // The balance-change event carries the payment sum as a positive amount for the
                // target.
                context.publishAfterCommit(new ContractBalanceChangedEvent(data.contract.getId(), payment.getSum()));


                // списание с суперпаренета
                Charge charge = new Charge();
                charge.setTypeId(chargeTransferType);
                charge.setContractId(cid);
                charge.setDate(date);
                charge.setSum(data.summa);
                charge.setComment("Средства перенесены на субдоговор " + data.contract.getTitle());
                charge.setUserId(userID);

                cm.update(charge);
                // The source balance is recomputed once per pair, after each charge.
                bu.updateBalance(date, cid);

                context.publishAfterCommit(new ChargeEvent(0, charge));
                // The source's balance-change event uses the negated sum, mirroring the target's
                // positive one; for 100.50 it carries -100.50.
                context.publishAfterCommit(new ContractBalanceChangedEvent(cid, charge.getSum().negate()));
            }

            rootNode.setAttribute("ids", ids.toString());
        }
    }

    /**
     * One parsed id:sum pair: the amount to move and the target contract it was resolved to.
     */
    private static class DistributeData
    {
        public BigDecimal summa;
        public Contract contract;
    }
}
