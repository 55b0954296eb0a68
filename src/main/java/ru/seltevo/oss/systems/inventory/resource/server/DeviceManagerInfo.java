/*
 * Describes a DeviceManager implementation class as a ManagedBeanInfo by passing the class
 * straight to the superclass.
 */
package ru.seltevo.oss.systems.inventory.resource.server;

import ru.seltevo.bgbilling.kernel.container.managed.ManagedBeanInfo;

public class DeviceManagerInfo extends ManagedBeanInfo<DeviceManager>
{
    public DeviceManagerInfo(Class<? extends DeviceManager> clazz)
    {
        super(clazz);
    }
}
