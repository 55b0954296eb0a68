/*
 * Queue event that names a contract option to deactivate by its id alone, with a timeToLive set
 * through the EventType annotation.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.server.event;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.EventType;
import ru.seltevo.bgbilling.kernel.event.QueueEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Событие отключения услуги от договора
 */
@XmlRootElement
@EventType(timeToLive = 259200000L)
public class TariffOptionDeactivateEvent extends QueueEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( TariffOptionDeactivateEvent.class );

    private final int contractTariffOptionId;

    /**
     * Constructor for XML binding, where -1 stands for no option id.
     */
    protected TariffOptionDeactivateEvent()
    {
        this.contractTariffOptionId = -1;
    }

    public TariffOptionDeactivateEvent( int contractId, int userId, int contractTariffOptionId )
    {
        super( 0, contractId, userId );

        // The id is stored as given, with no range check.
        this.contractTariffOptionId = contractTariffOptionId;
    }

    public int getContractTariffOptionId()
    {
        return contractTariffOptionId;
    }
}
