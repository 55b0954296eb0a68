/*
 * Serves contract payments and payment types over a web service. Payment reads and lists go
 * straight to a lazily built PaymentDao. Deletes and saves first check the input, setup flags,
 * contract activity and the closed-period rule. They then write through the DAO, commit,
 * recalculate the contract balance for the payment's date, and queue a payment event plus a
 * balance-change event for after commit. A save may split a new payment across several contracts.
 * Payment-type lookups, saves and deletes use the context's PaymentType directory, while listing,
 * tree building and moving use PaymentTypeDao.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.jws.WebService;
import javax.xml.ws.Holder;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.PaymentService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentTypeItem;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentTypeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ContractBalanceChangedEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentDeletedEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentEvent;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.balance.common.PaymentService")
public class PaymentServiceImpl extends AbstractService implements PaymentService {
    private PaymentDao paymentDao = null;
    private PaymentTypeDao paymentTypeDao = null;

    /**
     * Builds the DAO on first use from the current connection and then reuses it, so every payment
     * call on this instance shares one DAO.
     */
    private PaymentDao getPaymentDao() {
        if (paymentDao == null)
            paymentDao = new PaymentDao(getConnection());

        return paymentDao;
    }

    /**
     * Same lazy, cached creation as the payment DAO, for payment-type queries.
     */
    private PaymentTypeDao getPaymentTypeDao() {
        if (paymentTypeDao == null)
            paymentTypeDao = new PaymentTypeDao(getConnection());

        return paymentTypeDao;
    }

    @Override
    public Payment paymentGet(int id) throws BGException {
        return getPaymentDao().get(id);
    }

    @Override
    public List<Payment> paymentList(int cid, Period period, int members, Holder<BigDecimal> totalSum) throws BGException {
        // The holder is reset to zero before the DAO call, so the total it carries back starts
        // from zero; a null holder skips this.
        if (totalSum != null) {
            totalSum.value = BigDecimal.ZERO;
        }
        return getPaymentDao().getPaymentList(cid, period, members, totalSum);
    }

    @Override
    public int paymentDelete(int paymentId) throws BGException {
        // Stays 0 when no payment has the given id, and then nothing is checked, deleted or
        // published.
        int i = 0;
        try {
            PaymentDao paymentDao = getPaymentDao();
            Payment payment = paymentDao.get(paymentId);
            if (payment != null) {

                // проверка на закрытый период
                Calendar date = null;
                // When the closed-period check applies to this module and user, a close date is
                // returned and the payment's date is checked against it before deleting.
                if ((date = ClosedDateChecker.getClosePeriodDateIfChecking("ActionDeleteContractPayment", moduleId, userId)) != null) {
                    ClosedDateChecker.checkDatesForDelete(date, payment.getDate());
                }
                i = paymentDao.delete(paymentId);

                // The delete is committed before the balance is recalculated for the payment's
                // date and contract.
                getConnection().commit();

                new BalanceUtils(getConnection()).updateBalance(payment.getDate(), payment.getContractId());

                // публикуем события об удалении оплаты и об изменении
                // баланса договора
                context.publishAfterCommit(new PaymentDeletedEvent(userId, payment));
                // The balance change is the negated payment sum, so deleting a payment of 200
                // reports -200.
                context.publishAfterCommit(new ContractBalanceChangedEvent(payment.getContractId(), payment.getSum().negate()));
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }
        return i;
    }

    @Override
    public List<Integer> paymentUpdate(Payment payment, String distribution) throws BGException, BGMessageException {
        ArrayList<Integer> paymentIds = new ArrayList<Integer>();
        // The calling user is recorded on the payment before any check runs.
        payment.setUserId(userId);

        try {
            // Rejects a missing date, a non-positive contract or type id, and any id below -1; ids
            // of -1 or 0 are treated as a new payment further on.
            if (payment.getId() < -1 || payment.getDate() == null || payment.getContractId() <= 0 || payment.getTypeId() <= 0) {
                throw new BGIllegalArgumentException();
            }

            // With allow.future.payment unset or 0, a payment dated after the current moment is
            // refused.
            if (getSetup().getInt("allow.future.payment", 0) == 0 && TimeUtils.dateBefore(new Date(), payment.getDate())) {
                throw new BGMessageException("Запрещены приходы с датой позднее текущей");
            }
            ContractManager contractManager = new ContractManager(getConnection());

            PaymentDao paymentDao = getPaymentDao();
            Date oldPaymentDate = null;
            Payment oldPayment = null;
            // For an existing id the stored payment is loaded to forbid moving it to another
            // contract and to keep its old date and sum; if none is stored, the save goes on with
            // no old date or sum.
            if (payment.getId() > 0) {
                oldPayment = paymentDao.get(payment.getId());
                if (oldPayment != null) {
                    if (payment.getContractId() != oldPayment.getContractId()) {
                        throw new BGMessageException("Изменение договора запрещенно");
                    }
                    oldPaymentDate = oldPayment.getDate();
                }
            }

            Contract contract = contractManager.getContractById(payment.getContractId());

            if (contract == null) {
                throw new BGMessageException("Договор не найден");
            }

            // Setting allow.closed.payment to 1 skips the check that each target contract is
            // active on the payment date.
            boolean allowClosedPayment = getSetup().getInt("allow.closed.payment", 0) == 1;
            List<DistributeData> distributionList = new ArrayList<DistributeData>();

            // Distribution applies only to new payments. Each part has the form contractId:sum;
            // for example "15:100.50" sends 100.50 to contract 15. Parts that do not split into
            // exactly two pieces on the colon are ignored, and zero sums are skipped. An unknown
            // contract id fails the whole call, and each target contract must be active on the
            // payment date.
            if (payment.getId() <= 0 && Utils.notBlankString(distribution)) {
                for (String part : Utils.toList(distribution)) {
                    String inner[] = part.split("\\:");
                    if (inner.length == 2) {
                        int cid = Utils.parseInt(inner[0]);
                        DistributeData distributeData = new DistributeData();
                        distributeData.summa = Utils.parseBigDecimal(inner[1], BigDecimal.ZERO);
                        if (BigDecimal.ZERO.compareTo(distributeData.summa) == 0) {
                            continue;
                        }

                        distributionList.add(distributeData);
                        distributeData.contract = contractManager.getContractById(cid);
                        if (distributeData.contract == null) {
                            throw new BGMessageException("Не найден договор с кодом " + cid);
                        }

                        if (!allowClosedPayment && !TimeUtils.dateInRange(payment.getDate(), distributeData.contract.getDateFrom(), distributeData.contract.getDateTo())) {
                            throw new BGMessageException("Договор " + distributeData.contract.getTitle() + " неактивен в момент платежа!");
                        }
                    }
                }

            } else if (!allowClosedPayment && !TimeUtils.dateInRange(payment.getDate(), contract.getDateFrom(), contract.getDateTo())) {

                // Without a distribution, or for an existing payment, the payment's own contract
                // must be active on its date unless closed payments are allowed.
                throw new BGMessageException("Договор " + contract.getTitle() + " неактивен в момент платежа!");
            }

            // проверка на закрытый период
            Calendar date = null;
            // The closed-period checker gets both the stored date, which is null for a new
            // payment, and the new date.
            if ((date = ClosedDateChecker.getClosePeriodDateIfChecking("ActionUpdateContractPayment", moduleId, userId)) != null) {
                ClosedDateChecker.checkDatesForUpdate(date, oldPaymentDate, payment.getDate());
            }

            BalanceUtils bu = new BalanceUtils(getConnection());

            // Each share is saved as a separate new payment: a clone of the input with id -1, the
            // target contract and the share's sum. Each is committed, balanced and announced on
            // its own before the next share.
            if (payment.getId() <= 0 && distributionList.size() > 0) {
                for (DistributeData distributeData : distributionList) {
                    Payment paymentD = payment.clone();
                    paymentD.setId(-1);

                    paymentD.setContractId(distributeData.contract.getId());
                    paymentD.setSum(distributeData.summa);

                    paymentDao.update(paymentD);
                    // The id is read after the DAO update, so it is whatever id the update leaves
                    // on the clone.
                    paymentIds.add(paymentD.getId());

                    getConnection().commit();

                    bu.updateBalance(paymentD.getDate(), distributeData.contract);

                    // публикуем события об изменении/добавлении оплаты и
                    // об изменении баланса договора
                    context.publishAfterCommit(new PaymentEvent(userId, paymentD));
                    context.publishAfterCommit(new ContractBalanceChangedEvent(distributeData.contract.getId(), paymentD.getSum()));
                }
            } else {
                // Existing payments, and new ones whose distribution list ended up empty, are
                // saved as one payment on their own contract.
                payment.setUserId(userId);
                paymentDao.update(payment);
                paymentIds.add(payment.getId());

                getConnection().commit();

                bu.updateBalance(payment.getDate(), contract);
                // When the date moved to a different month, the old month's balance is
                // recalculated too.
                if (oldPaymentDate != null && TimeUtils.monthsDelta(oldPaymentDate, payment.getDate()) != 0) {
                    bu.updateBalance(oldPaymentDate, contract);
                }

                // Вычисляем изменение баланса
                BigDecimal balanceChange = payment.getSum();
                // For an edit the change is new sum minus old, so changing 100 to 150 reports +50;
                // a new payment reports its full sum.
                if (oldPayment != null) {
                    balanceChange = balanceChange.subtract(oldPayment.getSum());
                }

                // Edit mode only when an existing payment was found before saving.
                boolean editMode = oldPayment != null;
                // публикуем события об изменении/добавлении оплаты и об
                // изменении
                // баланса договора
                context.publishAfterCommit(new PaymentEvent(userId, payment, editMode));
                context.publishAfterCommit(new ContractBalanceChangedEvent(contract.getId(), balanceChange));
            }

        } catch (SQLException e) {
            throw new BGException(e);
        } catch (CloneNotSupportedException e) {
            throw new BGException(e);

        }
        return paymentIds;
    }

    /**
     * One share of a distributed payment, filled while parsing the distribution string.
     */
    private static class DistributeData {
        /**
         * Amount for this share, never zero because zero parts are skipped.
         */
        public BigDecimal summa;
        /**
         * Target contract looked up by the parsed id; a missing one aborts the save.
         */
        public Contract contract;
    }

    @Override
    public PaymentType paymentTypeGet(int id) throws BGException {
        // Payment types come from the context's PaymentType directory with key 0; listing, the
        // tree and moving go through PaymentTypeDao instead.
        return context.getDirectory(PaymentType.class, 0).get(id);
    }

    @Override
    public List<PaymentType> paymentTypeList(Integer editable, Integer type) throws BGException {
        return getPaymentTypeDao().list(editable, type);
    }

    @Override
    public PaymentTypeItem paymentTypeTree(int editable, boolean showEmptyRoot) throws BGException {
        return getPaymentTypeDao().getTree(editable, showEmptyRoot);
    }

    @Override
    public int paymentTypeUpdate(PaymentType model) throws BGException {
        context.getDirectory(PaymentType.class, 0).update(model);

        // Returns the model's id as it stands after the directory update.
        return model.getId();
    }

    @Override
    public int paymentTypeDelete(int id) throws BGException {
        return context.getDirectory(PaymentType.class, 0).delete(id);
    }

    @Override
    public void paymentTypeMove(int paymentTypeId, List<Integer> idList) throws BGException {
        getPaymentTypeDao().move(paymentTypeId, idList);
    }
}
