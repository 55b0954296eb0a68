/*
 * Device type that is stored per module and built from an id and a title.
 */
package ru.seltevo.oss.systems.inventory.device.common.bean;

import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceType;

/**
 * Тип устройства инвентаря модуля (таблица inv_device_type_&lt;mid&gt;).
 */
public class InventoryDeviceType
    extends DeviceType
{
    public InventoryDeviceType()
    {
    }

    /**
     * Fills the fields through the inherited setters.
     */
    public InventoryDeviceType( int id, String title )
    {
        setId( id );
        setTitle( title );
    }
}
