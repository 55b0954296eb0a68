/*
 * Event about a change of a contract's tariff. The no-argument constructor serves XML binding, and
 * the other passes the contract id to Event between two zeros.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.event;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.common.SerialUtils;

@XmlRootElement
public class ContractTariffChangedEvent extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractTariffChangedEvent.class );

    public ContractTariffChangedEvent()
    {
    }

    public ContractTariffChangedEvent( int contractId )
    {
        super( 0, contractId, 0 );
    }
}
