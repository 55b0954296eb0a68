/*
 * Change event for a Service that carries the module id, the user id and the item before and after
 * the change, all passed to DirectoryItemModifiedEvent.
 */
package ru.seltevo.bgbilling.kernel.module.common.event;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;

/**
 * XmlSeeAlso makes JAXB bind the Service class so the generic old and new items can be written and
 * read.
 */
@XmlRootElement
@XmlSeeAlso(Service.class)
public class ServiceModifiedEvent extends DirectoryItemModifiedEvent<Service> {

    /**
     * JAXB needs a no-argument constructor to create the event when reading XML.
     */
    public ServiceModifiedEvent() {
    }

    public ServiceModifiedEvent(int moduleId, int userId, Service oldItem, Service newItem) {
        super(moduleId, userId, oldItem, newItem);
    }

}
