/*
 * Holds one contract's running balance in memory for the month of its creation and decides when a
 * balance-versus-limit event has to be sent. Amounts are kept as long integers in units of 10^-5,
 * so payments, reserves and accounts can be added cheaply; reads convert them back to BigDecimal
 * with two decimals, rounded half up. The object is its own ReentrantLock: the add and subtract
 * methods, setLimit, setAccount and the public readers lock it, and the private methods ending in
 * 0 expect the caller to already hold it. The event methods compute balance and limit under the
 * lock and publish through EventProcessor after releasing it.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.Contract;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.concurrent.locks.ReentrantLock;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractBalance;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ConvergenceBalanceEvent;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;

/**
 * Объект баланса.
 */
public class ConvergenceBalance
    extends ReentrantLock
{
    private static final long serialVersionUID = 1L;

    private static final int SCALE_NUM = 5;
    private static final BigDecimal SCALE = BigDecimal.valueOf(10L).pow(SCALE_NUM);

    /**
     * Scales by 10^5 and truncates with longValue, so digits past the fifth decimal are dropped
     * toward zero: 12.345678 becomes 1234567 and -1.234567 becomes -123456.
     */
    private static long unscale(final BigDecimal summa)
    {
        return summa.multiply(SCALE).longValue();
    }

    public final Integer contractId;

    public final Integer superContractId;

    /*
     * Входящее сальдо.
     * Сохранено в целочисленно формате, в единицах, 1/10^SCALE_NUM части объекта BigDecimal.
     */
    private long incomingSaldo;

    /*
     * Платежи - расходы.
     * Сохранено в целочисленно формате, в единицах, 1/10^SCALE_NUM части объекта BigDecimal.
     */
    private long payments;

    /*
     * Сумма списаний.
     * Сохранено в целочисленно формате, в единицах, 1/10^SCALE_NUM части объекта BigDecimal.
     */
    private long accounts;

    /*
     * Сумма действующих резервов.
     * Сохранено в целочисленно формате, в единицах, 1/10^SCALE_NUM части объекта BigDecimal.
     */
    private long reserve;

    /*
     * Лимит баланса.
     * Сохранено в целочисленно формате, в единицах, 1/10^SCALE_NUM части объекта BigDecimal.
     */
    private long limit;

    /*
     * Время создания объекта, мс.
     */
    final long created;

    /**
     * Reloads the four stored sums from a ContractBalance. Payments and charges share one field,
     * so 500 paid and 120 charged are stored as 38000000. The limit and lastAccess are left
     * unchanged.
     */
    void setBalance(final ContractBalance contractBalance)
    {
        this.incomingSaldo = unscale(contractBalance.getIncomingSaldo());
        this.payments = unscale(contractBalance.getPayments()) - unscale(contractBalance.getCharges());
        this.accounts = unscale(contractBalance.getAccounts());
        this.reserve = unscale(contractBalance.getReserve());
    }

    /*
     * Время последнего обращения к балансу, мс.
     */
    long lastAccess;
    /*
     * Год, месяц расчёта.
     */
    final int year;

    /**
     * The month is 1-based because Calendar.MONTH counts from 0, so March gives 3.
     */
    final int month;
    /*
     * Начало расчётного месяца.
     */
    final long monthStartTime;
    /*
     * Конец расчётного месяца.
     */
    final long monthEndTime;

    /**
     * Builds the object from the contract alone: the four sums stay 0 until setBalance is called,
     * and only the ids and the limit come from the contract.
     */
    ConvergenceBalance(final Contract contract, final Calendar now)
    {
        this.contractId = contract.getId();
        this.superContractId = contract.isDependSub() ? contract.getSuperId() : -1;

        final BigDecimal limit = contract.getBalanceLimit();

        this.limit = unscale(limit);
        this.created = now.getTimeInMillis();
        this.lastAccess = created;
        this.year = now.get(Calendar.YEAR);
        this.month = now.get(Calendar.MONTH) + 1;
        // The passed Calendar is changed in place and ends on the first day of the next month. For
        // a now in March, monthStartTime falls on 1 March and monthEndTime is one millisecond
        // before the same time of day on 1 April.
        TimeUtils.clear_HOUR_MIN_MIL_SEC(now);
        now.set(Calendar.DAY_OF_MONTH, 1);
        this.monthStartTime = now.getTimeInMillis();
        now.add(Calendar.MONTH, 1);
        this.monthEndTime = now.getTimeInMillis() - 1;
    }

    /**
     * Builds the object from explicit ids, limit and sums without a Contract; superContractId is
     * stored exactly as given rather than derived from isDependSub.
     */
    ConvergenceBalance(final int contractId, final int superContractId, final BigDecimal limit,
                       final ContractBalance contractBalance, final Calendar now)
    {
        this.contractId = contractId;
        this.superContractId = superContractId;
        this.incomingSaldo = unscale(contractBalance.getIncomingSaldo());
        this.payments = unscale(contractBalance.getPayments()) - unscale(contractBalance.getCharges());
        this.accounts = unscale(contractBalance.getAccounts());
        this.reserve = unscale(contractBalance.getReserve());
        this.limit = unscale(limit);

        this.created = now.getTimeInMillis();
        this.lastAccess = created;

        this.year = now.get(Calendar.YEAR);
        this.month = now.get(Calendar.MONTH) + 1;
        TimeUtils.clear_HOUR_MIN_MIL_SEC(now);
        now.set(Calendar.DAY_OF_MONTH, 1);
        this.monthStartTime = now.getTimeInMillis();
        now.add(Calendar.MONTH, 1);
        this.monthEndTime = now.getTimeInMillis() - 1;
    }

    /**
     * Takes the ids and limit from the contract and the sums from contractBalance; like the other
     * constructors, it also moves now forward.
     */
    ConvergenceBalance(final Contract contract, final ContractBalance contractBalance, final Calendar now)
    {
        this.contractId = contract.getId();
        this.superContractId = contract.isDependSub() ? contract.getSuperId() : -1;
        this.incomingSaldo = unscale(contractBalance.getIncomingSaldo());
        this.payments = unscale(contractBalance.getPayments()) - unscale(contractBalance.getCharges());
        this.accounts = unscale(contractBalance.getAccounts());
        this.reserve = unscale(contractBalance.getReserve());

        final BigDecimal limit = contract.getBalanceLimit();

        this.limit = unscale(limit);
        this.created = now.getTimeInMillis();
        this.lastAccess = created;
        this.year = now.get(Calendar.YEAR);
        this.month = now.get(Calendar.MONTH) + 1;
        TimeUtils.clear_HOUR_MIN_MIL_SEC(now);
        now.set(Calendar.DAY_OF_MONTH, 1);
        this.monthStartTime = now.getTimeInMillis();
        now.add(Calendar.MONTH, 1);
        this.monthEndTime = now.getTimeInMillis() - 1;
    }

    /**
     * Adds to the combined payments-minus-charges field and records the access time; a negative
     * summa lowers the field.
     */
    void addPayment(final BigDecimal summa, final long now)
    {
        lock();
        try
        {
            this.lastAccess = now;
            this.payments += unscale(summa);
        }
        finally
        {
            unlock();
        }
    }

    /**
     * Reserves count against the balance, so adding a reserve of 20 lowers getBalance by 20.00.
     */
    void addReserve(final BigDecimal summa, final long now)
    {
        lock();
        try
        {
            this.lastAccess = now;
            this.reserve += unscale(summa);
        }
        finally
        {
            unlock();
        }
    }

    /**
     * Reverses addReserve: releasing a reserve of 20 removes 2000000 units and raises the balance
     * by 20.
     */
    void subtractReserve(final BigDecimal summa, final long now)
    {
        lock();
        try
        {
            this.lastAccess = now;
            this.reserve -= unscale(summa);
        }
        finally
        {
            unlock();
        }
    }

    /**
     * Replaces the limit without touching lastAccess.
     */
    void setLimit(final BigDecimal value)
    {
        lock();
        try
        {
            this.limit = unscale(value);
        }
        finally
        {
            unlock();
        }
    }

    void addAccount(final BigDecimal summa, final long now)
    {
        lock();
        try
        {
            this.lastAccess = now;
            this.accounts += unscale(summa);
        }
        finally
        {
            unlock();
        }
    }

    /**
     * Overwrites the accounts total, whereas addAccount accumulates into it.
     */
    void setAccount(final BigDecimal summa, final long now)
    {
        lock();
        try
        {
            lastAccess = now;
            this.accounts = unscale(summa);
        }
        finally
        {
            unlock();
        }
    }

    /**
     * Caller must hold the lock. Example: incoming 1000000 + payments 250000 - accounts 500000 -
     * reserve 0 = 750000 units, which gives 7.50.
     */
    private BigDecimal getBalance0()
    {
        return
                BigDecimal.valueOf(incomingSaldo + payments - accounts - reserve)
                .divide(SCALE, 2, RoundingMode.HALF_UP);
    }

    /**
     * Saldo ignores accounts and reserve, so the same figures give 1250000 units, which is 12.50.
     */
    private BigDecimal getSaldo0()
    {
        return BigDecimal.valueOf(incomingSaldo + payments).divide(SCALE, 2, RoundingMode.HALF_UP);
    }

    public BigDecimal getBalance()
    {
        lock();
        try
        {
            return getBalance0();
        }
        finally
        {
            unlock();
        }
    }

    public BigDecimal getSaldo()
    {
        lock();
        try
        {
            return getSaldo0();
        }
        finally
        {
            unlock();
        }
    }

    /**
     * A zero limit returns BigDecimal.ZERO directly with scale 0 rather than 2, so toString prints
     * 0 instead of 0.00.
     */
    private BigDecimal getLimit0()
    {
        if (limit == 0)
        {
            return BigDecimal.ZERO;
        }
        return BigDecimal.valueOf(limit).divide(SCALE, 2, RoundingMode.HALF_UP);
    }

    public BigDecimal getLimit()
    {
    	lock();
    	try
    	{
    		return getLimit0();
    	}
    	finally
    	{
    		unlock();
    	}
    }

    /**
     * True means the balance is at or above the limit. The comparison uses raw units, so no
     * rounding takes part.
     */
    public boolean isBalanceUnderLimit()
    {
        lock();
        try
        {
            return incomingSaldo + payments - accounts - reserve >= limit;
        }
        finally
        {
            unlock();
        }
    }

    /**
     * Проверяет, останется ли баланс не ниже лимита после списания суммы.
     *
     * @param addAccount сумма для списания (например, по выставленному счёту)
     * @return true, если баланс за вычетом суммы не ниже лимита
     */
    public boolean isBalanceUnderLimit(final BigDecimal addAccount)
    {
        // A null argument or the BigDecimal.ZERO constant falls back to the raw-unit check.
        // Otherwise the rounded balance minus the amount is compared with the rounded limit: a
        // balance of 7.50, a limit of 0 and an amount of 10 give -2.50, so the result is false.
        if (addAccount == BigDecimal.ZERO || addAccount == null)
        {
            return isBalanceUnderLimit();
        }

        lock();
        try
        {
            return getBalance0().subtract(addAccount).compareTo(getLimit0()) >= 0;
        }
        finally
        {
            unlock();
        }
    }

    @Override
    public String toString()
    {
        lock();
        try
        {
            // Formats the result as balance [limit], for example 7.50 [0] when the limit is zero.
            return new StringBuilder(25).append(getBalance0().toPlainString()).append(" [")
                .append(getLimit0().toPlainString()).append("]").toString();
        }
        finally
        {
            unlock();
        }
    }

    /**
     * Holds the last reported under-limit state and is null until the first event, so the first
     * tryGenerateConvergenceBalanceEvent always publishes. Only Boolean.TRUE and Boolean.FALSE are
     * ever stored, so the identity comparison below gives the same result as comparing values.
     */
    private Boolean balanceUnderLimitEvent = null;

    /**
     * Publishes only when the state flips. With a zero limit, a balance falling from 7.50 to -2.50
     * turns TRUE into FALSE and sends one event; later drops send nothing until the balance is
     * back at or above the limit.
     */
    void tryGenerateConvergenceBalanceEvent() throws BGException
    {
        final boolean needGenerate;

        final Boolean balanceUnderLimit;
        final long balance;
        final BigDecimal limit;

        lock();
        try
        {
            balance = incomingSaldo + payments - accounts - reserve;
            balanceUnderLimit = (balance >= this.limit ? Boolean.TRUE : Boolean.FALSE);
            if (balanceUnderLimit != this.balanceUnderLimitEvent)
            {
                needGenerate = true;
                limit = getLimit0();
                this.balanceUnderLimitEvent = balanceUnderLimit;
            }
            else
            {
                needGenerate = false;
                limit = null;
            }
        }
        finally
        {
            unlock();
        }

        // The request is made after unlock, so the lock is not held while EventProcessor runs; the
        // values sent are the ones captured under the lock.
        if (needGenerate)
        {
        	EventProcessor.getInstance()
              .request(new ConvergenceBalanceEvent(contractId,
                  balanceUnderLimit,
                  BigDecimal.valueOf(balance).divide(SCALE, 2, RoundingMode.HALF_UP),
            		  limit
              ));
        }
    }

    /**
     * Always publishes, and it also stores the reported state, so a following
     * tryGenerateConvergenceBalanceEvent stays silent until that state changes.
     */
    void generateConvergenceBalanceEvent() throws BGException
    {
        final Boolean balanceUnderLimit;
        final long balance;
        final BigDecimal limit;

        lock();
        try
        {
            balance = incomingSaldo + payments - accounts - reserve;
            balanceUnderLimit = (balance >= this.limit ? Boolean.TRUE : Boolean.FALSE);
            limit = getLimit0();

            this.balanceUnderLimitEvent = balanceUnderLimit;
        }
        finally
        {
            unlock();
        }        
        
        EventProcessor.getInstance()
        	.request(new ConvergenceBalanceEvent(contractId,
                                                 balanceUnderLimit,
                                                 BigDecimal.valueOf(balance).divide(SCALE, 2, RoundingMode.HALF_UP),
                                                 limit
        	));
    }
}
