/*
 * Event for a change to an Area directory item: the module id, user id, and the Area before and
 * after the change are handed unchanged to the generic modified-event base.
 */
package ru.seltevo.oss.kernel.directories.address.common.event;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.common.SerialUtils;
import ru.seltevo.oss.kernel.directories.address.common.bean.Area;

@XmlRootElement
@XmlSeeAlso(Area.class)
public class AreaModifiedEvent extends DirectoryItemModifiedEvent<Area> {

    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(AreaModifiedEvent.class);

    /**
     * No-argument constructor that JAXB needs to unmarshal the event.
     */
    protected AreaModifiedEvent() {}

    public AreaModifiedEvent(final int moduleId, final int userId, final Area oldItem, final Area newItem) {
        super(moduleId, userId, oldItem, newItem);
    }
}
