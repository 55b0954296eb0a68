package ru.seltevo.oss.systems.inventory.device.common.bean;

import ru.seltevo.oss.systems.inventory.resource.common.bean.Device;

/**
 * Устройство инвентаря модуля (таблица inv_device_&lt;mid&gt;), узел дерева устройств.
 */
public class InventoryDevice
    extends Device<InventoryDevice, InventoryDeviceType>
{
}
