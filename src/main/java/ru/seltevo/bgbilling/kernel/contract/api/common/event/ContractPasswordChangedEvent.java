/*
 * Queue event announcing a new contract password, built from a user id, a contract id and the
 * password text. The password is marshalled as an XML attribute.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.event;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.QueueEvent;

@XmlRootElement
public class ContractPasswordChangedEvent
    extends QueueEvent
{
    private static final long serialVersionUID = -1L;
    
    /**
     * Final, so it is set only by the constructors.
     */
    @XmlAttribute
    private final String password;

    /**
     * No-argument constructor for JAXB; leaves the password null.
     */
    protected ContractPasswordChangedEvent()
    {
        super();
        password = null;
    }
    
    public ContractPasswordChangedEvent( int userId, int contractId, String password )
    {
        super( 0, contractId, userId );
        this.password = password;
    }
    
    
    public String getPassword()
    {
        return password;
    }

}
