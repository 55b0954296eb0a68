/*
 * Directory event for a changed ServiceSpec. It passes the module id, user id and the old and new
 * spec straight to DirectoryItemModifiedEvent.
 */
package ru.seltevo.oss.systems.inventory.service.common.event;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.oss.systems.inventory.service.common.bean.ServiceSpec;

/**
 * XmlSeeAlso adds ServiceSpec to the JAXB context, because JAXB cannot learn the generic item type
 * of the base class from this class alone.
 */
@XmlRootElement
@XmlSeeAlso({ServiceSpec.class})
public class ServiceSpecModifiedEvent
    extends DirectoryItemModifiedEvent<ServiceSpec>
{
    protected ServiceSpecModifiedEvent() {}

    public ServiceSpecModifiedEvent(int moduleId, int userId, ServiceSpec oldItem, ServiceSpec newItem)
    {
        super(moduleId, userId, oldItem, newItem);
    }
}
