/*
 * Adapts the generic DeviceDao to inventory devices. The constructor hands DeviceDao the
 * connection, module id, user id and the "inv_device" name prefix. The three overrides supply
 * fresh InventoryDevice objects, InventoryDeviceType objects, and a type directory for DeviceDao
 * to call.
 */
package ru.seltevo.oss.systems.inventory.device.server.bean;

import java.sql.Connection;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;
import ru.seltevo.oss.systems.inventory.device.common.bean.InventoryDevice;
import ru.seltevo.oss.systems.inventory.device.common.bean.InventoryDeviceType;
import ru.seltevo.oss.systems.inventory.resource.server.bean.DeviceDao;

/**
 * Устройства модуля, таблица inv_device_&lt;mid&gt; (+ группы inv_device_group_link_&lt;mid&gt;).
 */
public class InventoryDeviceDao
    extends DeviceDao<InventoryDevice, InventoryDeviceType>
{
    public InventoryDeviceDao( Connection con, int mid, int userId )
        throws BGException
    {
        // The meaning of the trailing true flag is defined by DeviceDao, not here.
        super( con, mid, userId, "inv_device", true );
    }

    @Override
    protected InventoryDevice newDevice()
    {
        return new InventoryDevice();
    }

    @Override
    protected InventoryDeviceType newDeviceType( int id, String title )
    {
        return new InventoryDeviceType( id, title );
    }

    @Override
    protected Directory<InventoryDeviceType> getTypeDir()
        throws BGException
    {
        // Builds a new InventoryDeviceTypeDao on every call, reusing the inherited connection and
        // module id, so types come from the same module's type table.
        return new InventoryDeviceTypeDao( con, mid );
    }
}
