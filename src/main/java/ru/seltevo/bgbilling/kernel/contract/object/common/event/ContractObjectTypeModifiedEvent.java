/*
 * Event carrying the old and new ContractObjectType together with a module id and user id, named
 * as the change event of that bean. It is an XML root element, and XmlSeeAlso makes JAXB bind the
 * type class when the values are marshalled.
 */
package ru.seltevo.bgbilling.kernel.contract.object.common.event;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObjectType;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.common.SerialUtils;

@XmlRootElement
@XmlSeeAlso({ContractObjectType.class})
public class ContractObjectTypeModifiedEvent
    extends DirectoryItemModifiedEvent<ContractObjectType>
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(ContractObjectTypeModifiedEvent.class);

    // No-argument constructor that JAXB needs to instantiate the event before filling it; it
    // passes -1 for both ids and null values.
    protected ContractObjectTypeModifiedEvent()
    {
        super( -1, -1, null, null );
    }

    public ContractObjectTypeModifiedEvent(int moduleId, int userId, ContractObjectType oldValue, ContractObjectType newValue)
    {
        super(moduleId, userId, oldValue, newValue);
    }

}
