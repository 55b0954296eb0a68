package ru.seltevo.oss.systems.inventory.resource.server;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.oss.systems.inventory.resource.common.bean.Device;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceType;

/**
 * Поддержка работы с устройствами.
 */
public interface DeviceManager
{
    /**
     * Методы должны быть <code>public</code> и не <code>static</code> для
     * отображения в интерфейсе. <br>
     * <br>
     * Методы должны иметь возвращаемые значения, это могут быть сервисные
     * классы или документ xml. <br>
     * <br>
     * Методы должны иметь аннотацию {@link DeviceManagerMethod}.
     */

    Object init(Setup setup, int moduleId, Device<?,?> device, DeviceType deviceType, ParameterMap config) throws Exception;

    /**
     * Like every lifecycle method here, the result is an Object that may be a service class or an
     * XML document, as the interface comment requires.
     */
    Object destroy() throws Exception;

    Object connect() throws Exception;

    Object disconnect() throws Exception;

    Object uptime() throws Exception;

}
