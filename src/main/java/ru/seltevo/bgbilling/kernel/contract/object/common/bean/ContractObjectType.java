/*
 * Contract object type definition that adds nothing to EntitySpec; DirectoryItem names
 * ContractObjectTypeModifiedEvent as its change event.
 */
package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

import ru.seltevo.bgbilling.kernel.contract.object.common.event.ContractObjectTypeModifiedEvent;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;

@DirectoryItem(eventClass=ContractObjectTypeModifiedEvent.class)
public class ContractObjectType
    extends EntitySpec
{
}
