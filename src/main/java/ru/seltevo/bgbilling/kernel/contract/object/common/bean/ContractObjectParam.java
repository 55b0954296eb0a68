/*
 * Parameter definition for contract objects that adds nothing to EntitySpecAttr; DirectoryItem
 * names ContractObjectParamModifiedEvent as its change event.
 */
package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

import ru.seltevo.bgbilling.kernel.contract.object.common.event.ContractObjectParamModifiedEvent;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;

@DirectoryItem(eventClass=ContractObjectParamModifiedEvent.class)
public class ContractObjectParam
    extends EntitySpecAttr
{
}
