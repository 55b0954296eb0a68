/*
 * Directory change event for contract groups that carries the module id, the user id and the group
 * before and after the change to the generic DirectoryItemModifiedEvent. XmlSeeAlso lets JAXB bind
 * the ContractGroup items.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.event;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractGroup;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.common.SerialUtils;

@XmlRootElement
@XmlSeeAlso(ContractGroup.class)
public class ContractGroupModifiedEvent
    extends DirectoryItemModifiedEvent<ContractGroup>
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(ContractGroupModifiedEvent.class);

    /**
     * JAXB needs a no-argument constructor; this one passes -1 ids and null items to the parent.
     */
    protected ContractGroupModifiedEvent()
    {
        super(-1, -1, null, null);
    }
    
    public ContractGroupModifiedEvent(int moduleID, int userID, ContractGroup oldItem, ContractGroup newItem)
    {
        super(moduleID, userID, oldItem, newItem);
    }
}
