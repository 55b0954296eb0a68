/*
 * Event reporting a modified House directory item, forwarding module id, user id and the old and
 * new House to the generic base.
 */
package ru.seltevo.oss.kernel.directories.address.common.event;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.common.SerialUtils;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;

/**
 * Marked as an XML root, with House listed so JAXB can bind the generic payload.
 */
@XmlRootElement
@XmlSeeAlso(House.class)
public class HouseModifiedEvent extends DirectoryItemModifiedEvent<House> {

    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(HouseModifiedEvent.class);

    protected HouseModifiedEvent() {}

    public HouseModifiedEvent(final int moduleId, final int userId, final House oldItem, final House newItem) {
        super(moduleId, userId, oldItem, newItem);
    }
}
