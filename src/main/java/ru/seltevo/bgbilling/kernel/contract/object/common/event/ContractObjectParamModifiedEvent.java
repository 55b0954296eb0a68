/*
 * Event carrying the old and new ContractObjectParam together with a module id and user id, named
 * as the change event of that bean. It is an XML root element, and XmlSeeAlso makes JAXB bind the
 * param class when the values are marshalled.
 */
package ru.seltevo.bgbilling.kernel.contract.object.common.event;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObjectParam;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.common.SerialUtils;

@XmlRootElement
@XmlSeeAlso({ContractObjectParam.class})
public class ContractObjectParamModifiedEvent
    extends DirectoryItemModifiedEvent<ContractObjectParam>
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(ContractObjectParamModifiedEvent.class);

    // No-argument constructor that JAXB needs to instantiate the event before filling it; it
    // passes -1 for both ids and null values.
    protected ContractObjectParamModifiedEvent()
    {
        super( -1, -1, null, null );
    }

    public ContractObjectParamModifiedEvent(int moduleId, int userId, ContractObjectParam oldValue, ContractObjectParam newValue)
    {
        super(moduleId, userId, oldValue, newValue);
    }
}
