/*
 * Event carrying the old and new DeviceInterface values when a device interface changes. All state
 * lives in DirectoryItemModifiedEvent, and @XmlSeeAlso registers DeviceInterface so the values can
 * be bound as XML.
 */
package ru.seltevo.oss.systems.inventory.resource.common.event;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.common.SerialUtils;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceInterface;

@XmlRootElement
@XmlSeeAlso(DeviceInterface.class)
public class DeviceInterfaceModifiedEvent extends DirectoryItemModifiedEvent<DeviceInterface>
{
    /**
     * Derived from the class by SerialUtils rather than written as a constant.
     */
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(DeviceInterfaceModifiedEvent.class);

    /**
     * No-argument constructor for XML binding; it passes -1 for the module and user ids and null
     * for both values.
     */
    protected DeviceInterfaceModifiedEvent()
    {
        super( -1, -1, null, null);
    }

    public DeviceInterfaceModifiedEvent( int moduleId, int userId, DeviceInterface oldValue, DeviceInterface newValue)
    {
        super(moduleId, userId, oldValue, newValue);
    }
}
