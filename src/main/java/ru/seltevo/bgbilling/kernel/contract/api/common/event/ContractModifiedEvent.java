/*
 * Event raised when a contract is changed, carrying the user and contract ids and serializable by
 * JAXB.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.event;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.Event;

@XmlRootElement
public class ContractModifiedEvent
    extends Event
{

    protected ContractModifiedEvent()
    {
    }
    
    /**
     * The argument order differs from the parent: 0 comes first, then contractId, then userId.
     */
    public ContractModifiedEvent( int userId, int contractId )
    {
        super( 0, contractId, userId );
    }

}
