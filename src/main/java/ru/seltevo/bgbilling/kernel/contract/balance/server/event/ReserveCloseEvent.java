/*
 * Queued event carrying a Reserve whose posting has finished, keyed by its contract id and the
 * acting user id.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.event;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Reserve;
import ru.seltevo.bgbilling.kernel.event.QueueEvent;

/**
 * Событие возникает при завершении разноски резерва (сгораании резерва)
 *
 */
@XmlRootElement
public class ReserveCloseEvent
    extends QueueEvent
{
    private Reserve reserve;

    protected ReserveCloseEvent()
    {
    }

    public ReserveCloseEvent( int userId, Reserve reserve )
    {
        // Takes the contract id from reserve, so a null reserve throws NullPointerException here.
        super( 0, reserve.getContractId(), userId );
        this.reserve = reserve;
    }

    /**
     * @return закрытый резерв.
     */
    public Reserve getReserve()
    {
        return this.reserve;
    }

}
