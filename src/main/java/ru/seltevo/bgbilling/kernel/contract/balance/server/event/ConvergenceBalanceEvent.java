/*
 * Local event holding a contract's balance, a limit and a flag comparing them; all three are final
 * and set once by the public constructor, while the protected no-arg constructor fills false and
 * nulls for XML binding.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.event;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.EventType;
import ru.seltevo.bgbilling.kernel.event.LocalEvent;

/**
 * Событие возникает, когда баланс приблизился или вышел лимита.
 */
@EventType(timeToLive = 1000 * 60 * 60 * 24 * 7)
@XmlRootElement
public class ConvergenceBalanceEvent extends LocalEvent
{
    private static final long serialVersionUID = 6603668554061330874L;

    protected final boolean balanceUnderLimit;
    protected final BigDecimal balance;
    protected final BigDecimal limit;

    protected ConvergenceBalanceEvent()
    {
        this.balanceUnderLimit = false;
        this.balance = null;
        this.limit = null;
    }

    public ConvergenceBalanceEvent( int contractId, boolean balanceUnderLimit, BigDecimal balance, BigDecimal limit )
    {
        super( 0, contractId, 0 );

        // When assertions are enabled, the flag must be true exactly when balance is greater than
        // or equal to limit: balance 50 with limit 10 needs true, balance 5 with limit 10 needs
        // false.
        assert balanceUnderLimit == (balance.compareTo( limit ) >= 0);

        this.balanceUnderLimit = balanceUnderLimit;
        this.balance = balance;
        this.limit = limit;
    }

    /**
     * @return balanceUnderLimit attribute.
     */
    public boolean isBalanceUnderLimit()
    {
        return balanceUnderLimit;
    }

    /**
     * @return balance attribute.
     */
    public BigDecimal getBalance()
    {
        return balance;
    }

    /**
     * @return limit attribute.
     */
    public BigDecimal getLimit()
    {
        return limit;
    }
}
