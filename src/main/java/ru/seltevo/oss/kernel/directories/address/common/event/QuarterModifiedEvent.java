/*
 * Event reporting a modified Quarter directory item; module id, user id and the old and new
 * Quarter are stored by the generic modified-event base.
 */
package ru.seltevo.oss.kernel.directories.address.common.event;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.common.SerialUtils;
import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;

@XmlRootElement
@XmlSeeAlso(Quarter.class)
public class QuarterModifiedEvent extends DirectoryItemModifiedEvent<Quarter> {

    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(QuarterModifiedEvent.class);

    /**
     * Exists for JAXB, which creates the object before filling it from XML.
     */
    protected QuarterModifiedEvent() {}

    public QuarterModifiedEvent(final int moduleId, final int userId, final Quarter oldItem, final Quarter newItem) {
        super(moduleId, userId, oldItem, newItem);
    }
}
