/*
 * Implements every DeviceManager method as a no-op returning null, so a concrete manager overrides
 * only the lifecycle or query methods it actually supports. Being abstract, it must be subclassed
 * before use.
 */
package ru.seltevo.oss.systems.inventory.resource.server;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.oss.systems.inventory.resource.common.bean.Device;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceType;

/**
 *
 * Переопределяет методы, чтобы необходимо было переопределить только нужные методы.
 */
public abstract class DeviceManagerAdapter implements DeviceManager
{
    @Override
    public Object init(Setup setup, int moduleId, Device<?,?> device, DeviceType deviceType, ParameterMap config) throws Exception
    {
        return null;
    }

    @Override
    public Object destroy() throws Exception
    {
        return null;
    }

    @Override
    public Object connect() throws Exception
    {
        return null;
    }

    @Override
    public Object disconnect() throws Exception
    {
        return null;
    }

    @Override
    public Object uptime() throws Exception
    {
        return null;
    }
}
