package seltevo.billing.server.call.bean.busevent;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Событие на изменения условия допуска логина.
 */
@XmlRootElement
public class LoginChangedEvent extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( LoginChangedEvent.class );

    private int loginId;
    private Date dateFrom;
    private Date dateTo;
    private boolean newStatus;

    public LoginChangedEvent()
    {
    }

    /**
     * The no-argument constructor leaves the login id at 0, both dates null and the status false.
     * This constructor fills every field. The contract id is always CONTRACT_GLOBAL, so the event
     * belongs to the login, not to a contract.
     */
    public LoginChangedEvent( int mid, int lid, Date dateFrom, Date dateTo, boolean currentStatus )
    {
        super( mid, CONTRACT_GLOBAL, 0 );
        this.loginId = lid;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        // Holds the login's state after the change, not its state before the change.
        this.newStatus = currentStatus;
    }

    /**
     * Возвращает id логина
     */
    public int getLoginId()
    {
        return loginId;
    }

    /**
     * Возвращает дату начала действия условия допуска логина.
     */
    public Date getDateFrom()
    {
        return dateFrom;
    }

    /**
     * Возвращает дату окончания действия условия допуска логина.
     */
    public Date getDateTo()
    {
        return dateTo;
    }

    /**
     * Текущее состояние работы логина , после обработки события.
     * True - действие логина разрешено. False - запрещено.
     */
    public boolean getNewStatus()
    {
        return newStatus;
    }
}
