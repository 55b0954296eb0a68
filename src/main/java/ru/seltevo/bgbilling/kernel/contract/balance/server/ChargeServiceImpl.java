/*
 * Serves the contract charge and payback web service: it reads, lists, deletes and saves charges,
 * and manages charge types. Both DAOs are created lazily on the connection from AbstractService
 * and reused for the life of the object. Writes follow a fixed order: validate, run the
 * closed-period check when it is enabled, write through the DAO, commit, recompute stored balances
 * with BalanceUtils, then queue events with publishAfterCommit. Single charge types are read,
 * updated and deleted through the context directory keyed by ChargeType.class, while listing, tree
 * building and reordering go straight to ChargeTypeDao.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.jws.WebService;
import javax.xml.ws.Holder;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.ChargeService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentTypeItem;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeTypeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ChargeEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ContractBalanceChangedEvent;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;
import ru.seltevo.common.model.Period;

/**
 * Сервис для работы с начислениями и возвратами.
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.balance.common.ChargeService")
public class ChargeServiceImpl
	extends AbstractService
    implements ChargeService
{
	private ChargeTypeDao chargeTypeDao;
	private ChargeDao chargeDao;
	
	/**
	 * Builds the DAO on the first call with the current connection and returns the same instance
	 * afterwards, so every charge-type query made by this object shares that connection.
	 */
	private ChargeTypeDao getChargeTypeDao()
	{
		if (chargeTypeDao == null)
		{
			chargeTypeDao = new ChargeTypeDao(getConnection());
		}
		return chargeTypeDao;
	}

	/**
	 * Lazily creates ChargeDao the same way; chargeDelete and chargeUpdate later commit and
	 * recalculate balances on the connection this DAO was built with.
	 */
	private ChargeDao getChargeDao()
	{
		if (chargeDao == null)
		{
			chargeDao = new ChargeDao(getConnection());
		}
		return chargeDao;
	}

	@Override
	public Charge chargeGet(int chargeId) throws BGException
    {
        return getChargeDao().get(chargeId);
    }

    @Override
    public List<Charge> chargeList(int contractId, int type, Period period, int members,
            Holder<BigDecimal> holderTotalSum) throws BGException
    {
        // The total holder is zeroed before the query so the caller never receives a value left
        // over from earlier use; a null holder skips the reset and is passed to the DAO as it is.
        if (holderTotalSum != null)
            holderTotalSum.value = BigDecimal.ZERO;
        return getChargeDao().getChargeList(contractId, type, period, members, holderTotalSum);
    }

    @Override
    public List<Charge> paybackList(int contractId, int paybackTypeId, Period period,
            int members, Holder<BigDecimal> holderTotalSum) throws BGException
    {
        // Same reset of the total as in chargeList, here for paybacks filtered by payback type.
        if (holderTotalSum != null)
            holderTotalSum.value = BigDecimal.ZERO;
        return getChargeDao().getPaybackList(contractId, paybackTypeId, period, members, holderTotalSum);
    }

    @Override
    public int chargeDelete(int chargeId) throws BGException
    {
        // Stays 0 when no charge has the given id; in that case nothing is deleted, committed or
        // published.
        int result = 0;

        try
        {
            ChargeDao chargeDao = getChargeDao();
            Charge charge = chargeDao.get(chargeId);
            if (charge != null)
            {
                Calendar closedDate = null;
                // The closed-period check runs only when a closing date is returned for this
                // action, module and user; the charge's own date is then checked against it before
                // anything is deleted.
                if ((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking(
                        "ActionDeleteContractCharge", moduleId, userId)) != null)
                {
                    ClosedDateChecker.checkDatesForDelete(closedDate, charge.getDate());
                }

                result = chargeDao.delete(chargeId);

                // The delete is committed before the balance for the charge's date is recalculated
                // and the change event is queued.
                getConnection().commit();

                // The event carries the plain charge sum, matching chargeUpdate, where a charge
                // that grows by 50 is published as -50.
                new BalanceUtils(getConnection()).updateBalance(charge.getDate(), charge.getContractId());
                //обновление кеша баланса контракта
                context.publishAfterCommit(new ContractBalanceChangedEvent(charge.getContractId(), charge.getSum()));
            }
            return result;
        }
        catch (SQLException ex)
        {
            throw new BGException(ex);
        }
    }

	@Override
	public int chargeUpdate(Charge charge) throws BGException, BGMessageException
	{
		int result = 0;

        try
        {
            // Ids of -1 and 0 are accepted along with positive ids, and only positive ids are
            // looked up as existing charges; a missing date, or a non-positive contract or type
            // id, is rejected with BGIllegalArgumentException.
            if (charge.getId() < -1 || charge.getDate() == null || charge.getContractId() <= 0 ||
                    charge.getTypeId() <= 0)
            {
                throw new BGIllegalArgumentException();
            }

            // не должны допускать возможности добавления записей в будущее по умолчанию
            if (getSetup().getInt("allow.future.charge", 0) == 0
                    && TimeUtils.dateBefore(new Date(), charge.getDate()))
            {
                // Reached when allow.future.charge is unset or 0 and TimeUtils.dateBefore places
                // now before the charge date; any other setting value permits such dates.
                throw new BGMessageException("Запрещены расходы/возвраты с датой позднее текущей");
            }

            ChargeDao chargeDao = getChargeDao();
            Date oldDate = null;
            Charge oldCharge = null;

            // If no stored charge is found for a positive id, the save goes ahead like a new one,
            // with no old date and no old sum.
            if (charge.getId() > 0)
            {
                oldCharge = chargeDao.get(charge.getId());
                if (oldCharge != null)
                {
                    if (charge.getContractId() != oldCharge.getContractId())
                    {
                        // Moving a charge to another contract is refused, so the recalculation
                        // below only ever has to touch this one contract.
                        throw new BGMessageException("Изменение договора запрещенно");
                    }
                    oldDate = oldCharge.getDate();
                }
            }

            Contract contract = new ContractManager(getConnection()).getContractById(charge.getContractId());
            if (contract == null)
            {
                throw new BGMessageException("Договор не найден");
            }

            // When allow.closed.charge is 1, the check against the contract's start and end dates
            // is skipped.
            final boolean allowClosedCharge = getSetup().getInt("allow.closed.charge", 0) == 1;

            //проверка, что дата расхода попадает в период действия договора
            if (!allowClosedCharge && !TimeUtils.dateInRange(charge.getDate(), contract.getDateFrom(), contract.getDateTo()))
            {
                throw new BGMessageException("Договор не активен в текущий момент");
            }

            //проверка даты закрытого периода
            Calendar closedDate = null;
            if ((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking(
                    "ActionUpdateContractCharge", moduleId, userId)) != null)
            {
                // Both the old date (null for a new charge) and the new date are passed to
                // checkDatesForUpdate.
                ClosedDateChecker.checkDatesForUpdate(closedDate, oldDate, charge.getDate());
            }

            //нужно чтобы знать изменения от КОГО
            charge.setUserId(userId);

            chargeDao.update(charge);

            // The id is read after chargeDao.update, so the caller gets whatever id the bean holds
            // once the DAO has run.
            result = charge.getId();

            getConnection().commit();

            //обновление кеша баланса контракта
            BalanceUtils bu = new BalanceUtils(getConnection());
            bu.updateBalance(charge.getDate(), contract);
            // When TimeUtils.monthsDelta reports a non-zero gap between the old and new dates, the
            // old date's balance is recalculated as well as the new one.
            if (oldDate != null && TimeUtils.monthsDelta(oldDate, charge.getDate()) != 0)
            {
                bu.updateBalance(oldDate, contract);
            }

            // The published change is the negated difference: an old sum of 100 and a new sum of
            // 150 give 50, which is sent as -50; for a new charge the whole sum is negated.
            BigDecimal balanceChange = charge.getSum();
            if (oldCharge != null)
                balanceChange = balanceChange.subtract(oldCharge.getSum());
            context.publishAfterCommit(new ChargeEvent(userId, charge));
            context.publishAfterCommit(new ContractBalanceChangedEvent(contract.getId(), balanceChange.negate()));

            return result;
        }
        catch (SQLException ex)
        {
            throw new BGException(ex);
        }
	}



	//===================================
	//  ChargeType
	//===================================

	@Override
    public ChargeType chargeTypeGet(int chargeTypeId) throws BGException
    {
        // Single types are read from the context directory rather than from ChargeTypeDao;
        // chargeTypeUpdate and chargeTypeDelete use the same directory.
        return context.getDirectory(ChargeType.class, 0).get(chargeTypeId);
    }

	@Override
	public List<ChargeType> chargeTypeList(Integer editable, Integer type, Boolean isPayback) throws BGException
	{
		return getChargeTypeDao().list(editable, type, isPayback);
	}

	@Override
	public PaymentTypeItem chargeTypeTree(int editable, boolean isPayback, boolean showEmptyRoot) throws BGException
	{
		return getChargeTypeDao().getTree(editable, isPayback, showEmptyRoot);
	}

	@Override
    public void chargeTypeMove(int chargeTypeId, List<Integer> idList) throws BGException
    {
	    getChargeTypeDao().move(chargeTypeId, idList);
    }

	@Override
	public int chargeTypeUpdate(ChargeType chargeType) throws BGException, BGMessageException
	{
        context.getDirectory(ChargeType.class, 0).update( chargeType );
        return chargeType.getId();
	}

	@Override
    public int chargeTypeDelete(int chargeTypeId) throws BGException, BGMessageException
    {
        return context.getDirectory(ChargeType.class, 0).delete( chargeTypeId );
    }
}
