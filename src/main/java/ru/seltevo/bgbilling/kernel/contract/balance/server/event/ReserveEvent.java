package ru.seltevo.bgbilling.kernel.contract.balance.server.event;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Reserve;
import ru.seltevo.bgbilling.kernel.event.QueueEvent;

/**
 * Событие возникает при создании объекта типа Reserve или при редактировании.
 * 
 */
@XmlRootElement
public class ReserveEvent
    extends QueueEvent
{
    private Reserve reserve;

    protected ReserveEvent()
    {
    }

    /**
     * The reserve must not be null; its contract id keys the event.
     */
    public ReserveEvent( int userId, Reserve reserve )
    {
        super( 0, reserve.getContractId(), userId );
        this.reserve = reserve;
    }

    /**
     * @return созданный или измененный резерв.
     */
    public Reserve getReserve()
    {
        return this.reserve;
    }

}
