/*
 * Event reporting a modified Street directory item, with module id, user id and the old and new
 * Street forwarded to the generic base.
 */
package ru.seltevo.oss.kernel.directories.address.common.event;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.common.SerialUtils;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;

/**
 * XmlSeeAlso registers Street with JAXB so the payload's concrete type is known despite erasure.
 */
@XmlRootElement
@XmlSeeAlso(Street.class)
public class StreetModifiedEvent extends DirectoryItemModifiedEvent<Street> {

    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(StreetModifiedEvent.class);

    protected StreetModifiedEvent() {}

    public StreetModifiedEvent(final int moduleId, final int userId, final Street oldItem, final Street newItem) {
        super(moduleId, userId, oldItem, newItem);
    }
}
