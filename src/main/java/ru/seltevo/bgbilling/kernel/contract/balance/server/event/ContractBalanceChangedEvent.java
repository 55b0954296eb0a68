package ru.seltevo.bgbilling.kernel.contract.balance.server.event;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.PoolEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Событие вызывается при изменении баланса договора.
 */
@XmlRootElement
public class ContractBalanceChangedEvent
    extends PoolEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractBalanceChangedEvent.class );

    public static final int TYPE_ACCOUNT_CHANGE = 1;
    public static final int TYPE_ACCOUNT_SET = 2;
    public static final int TYPE_PAYMENT_CHANGE = 3;
    public static final int RESERVE_CHANGE = 4;
    public static final int RESERVE_CLOSE = 5;

    @XmlAttribute
    private final int type;
    @XmlAttribute
    private final int year;
    @XmlAttribute
    private final int month;
    @XmlAttribute
    private final BigDecimal summa;

    /**
     * JAXB needs a no-argument constructor; the final fields get -1 and null as markers of an
     * unbound instance.
     */
    protected ContractBalanceChangedEvent()
    {
        this.type = -1;
        this.year = -1;
        this.month = -1;
        this.summa = null;
    }

    /**
     * @param contractId ид договора для которого произошло изменение.
     * @param type тип изменения (  TYPE_ACCOUNT_CHANGE, TYPE_ACCOUNT_SET, TYPE_PAYMENT_CHANGE, RESERVE_CHANGE, RESERVE_CLOSE).
     * @param year год, в котором произошло изменение.
     * @param month месяц, в котором произошло изменение.
     * @param summa величина, на которую изменилось значение.
     */
    public ContractBalanceChangedEvent( int contractId, int type, int year, int month, BigDecimal summa )
    {
        // User id -1 marks the change as not tied to a user.
        super( 0, contractId, -1 );
        this.type = type;
        this.year = year;
        this.month = month;
        this.summa = summa;
    }

    /**
     * Month is stored 1-based: Calendar.MONTH counts from zero, so a March date gives month 3, not
     * 2.
     */
    public ContractBalanceChangedEvent( int contractId, int type, Date date, BigDecimal summa )
    {
        super( 0, contractId, -1 );
        this.type = type;
        // The calendar uses the default time zone, so a date near midnight may fall into a
        // neighbouring month on another zone.
        Calendar c = new GregorianCalendar();
        c.setTime( date );
        this.year = c.get( Calendar.YEAR );
        this.month = c.get( Calendar.MONTH ) + 1;
        this.summa = summa;
    }

    /**
     * @param contractId ид договора для которого произошло изменение.
     */
    public ContractBalanceChangedEvent( int contractId, BigDecimal summa )
    {
        super( 0, contractId, -1 );
        this.type = TYPE_PAYMENT_CHANGE;
        this.year = -1;
        this.month = -1;
        this.summa = summa;
    }

    /**
     * @return type attribute.
     */
    public int getType()
    {
        return type;
    }

    /**
     * @return year attribute.
     */
    public int getYear()
    {
        return year;
    }

    /**
     * @return month attribute.
     */
    public int getMonth()
    {
        return month;
    }

    /**
     * @return summa attribute.
     */
    public BigDecimal getSumma()
    {
        return summa;
    }


    /**
     * Appends only this class's fields; each piece starts with "; " to follow the base
     * description.
     */
    @Override
    protected void toString( StringBuilder sb )
    {
        sb.append( "; type: " );
        sb.append( this.type );
        sb.append( "; year: " );
        sb.append( this.year );
        sb.append( "; month: " );
        sb.append( this.month );
        sb.append( "; summa: " );
        sb.append( this.summa );
    }
}
