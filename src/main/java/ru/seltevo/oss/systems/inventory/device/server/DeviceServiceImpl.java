/*
 * Serves one module's device tree and device types as a web service by overriding the shared
 * device service. Its DAO factory methods bind storage to this module's tables, and its get and
 * update methods read the inherited deviceDao and deviceTypeDirectory fields. The pass-through
 * overrides redeclare the operations with @WebParam names and leave the work to the base class.
 */
package ru.seltevo.oss.systems.inventory.device.server;

import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.systems.inventory.device.common.bean.InventoryDevice;
import ru.seltevo.oss.systems.inventory.device.common.bean.InventoryDeviceType;
import ru.seltevo.oss.systems.inventory.device.server.bean.InventoryDeviceDao;
import ru.seltevo.oss.systems.inventory.device.server.bean.InventoryDeviceTypeDao;
import ru.seltevo.oss.systems.inventory.resource.common.bean.Device;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceType;
import ru.seltevo.oss.systems.inventory.resource.server.bean.DeviceDao;
import ru.seltevo.oss.systems.inventory.resource.server.bean.DeviceTypeDao;

/**
 * Дерево устройств, группы и типы устройств модуля: конкретная реализация общего сервиса
 * устройств на таблицах inv_device_&lt;mid&gt; и inv_device_type_&lt;mid&gt;.
 * Адрес: /executer/systems.inventory.device/&lt;mid&gt;/DeviceService.
 * <p>
 * Базовый класс наследуется без параметров типа: с ними компилятор добавил бы мостовые методы,
 * и у веб-сервиса было бы по две операции с одним именем. Устройства и типы передаются как
 * {@link InventoryDevice} и {@link InventoryDeviceType} (xsi:type).
 */
@WebService
@XmlSeeAlso( { InventoryDevice.class, InventoryDeviceType.class } )
@SuppressWarnings( { "rawtypes", "unchecked" } )
public class DeviceServiceImpl
    extends ru.seltevo.oss.systems.inventory.resource.server.DeviceServiceImpl
{
    // Created on the first getDeviceTypeDao call and reused after that, so the type directory and
    // the type DAO are one object.
    private InventoryDeviceTypeDao deviceTypeDao;

    /**
     * Контейнер ищет метод инициализации только среди методов самого класса.
     */
    @Override
    @PostConstruct
    protected void init()
        throws BGException
    {
        super.init();
    }

    @Override
    protected Directory getDeviceTypeDirectory()
        throws BGException
    {
        // Returns the cached type DAO, so a type is looked up and updated through the same
        // instance.
        return getDeviceTypeDao();
    }

    @Override
    protected DeviceDao getDeviceDao()
        throws BGException
    {
        // Unlike the type DAO, a new device DAO is built on every call, using the current
        // connection, module and user.
        return new InventoryDeviceDao( getConnection(), moduleId, userId );
    }

    @Override
    protected DeviceTypeDao getDeviceTypeDao()
        throws BGException
    {
        // Only the first call opens the DAO on the current connection and module.
        if( deviceTypeDao == null )
        {
            deviceTypeDao = new InventoryDeviceTypeDao( getConnection(), moduleId );
        }
        return deviceTypeDao;
    }

    @Override
    public DeviceType deviceTypeGet( @WebParam( name = "id" ) int id )
        throws BGException
    {
        // The directory is used as a raw type, so its result is cast.
        return (DeviceType)deviceTypeDirectory.get( id );
    }

    @Override
    public List<DeviceType> deviceTypeList()
        throws BGException
    {
        return super.deviceTypeList();
    }

    @Override
    public int deviceTypeUpdate( @WebParam( name = "type" ) DeviceType type )
        throws BGException
    {
        // A type that arrives as a plain DeviceType, without the InventoryDeviceType xsi:type, is
        // rejected before the base update runs.
        if( !(type instanceof InventoryDeviceType) )
        {
            throw new BGIllegalArgumentException();
        }
        return super.deviceTypeUpdate( type );
    }

    @Override
    public Device deviceRoot( @WebParam( name = "identifier" ) String identifier, @WebParam( name = "host" ) String host,
                              @WebParam( name = "deviceTypeIds" ) Set deviceTypeIds, @WebParam( name = "deviceGroupIds" ) Set deviceGroupIds,
                              @WebParam( name = "dateFrom" ) Date dateFrom, @WebParam( name = "dateTo" ) Date dateTo,
                              @WebParam( name = "intersectDateFrom" ) Date intersectDateFrom, @WebParam( name = "intersectDateTo" ) Date intersectDateTo,
                              @WebParam( name = "entityFilter" ) List entityFilter, @WebParam( name = "loadDeviceGroupLink" ) boolean loadDeviceGroupLink )
        throws BGException
    {
        return super.deviceRoot( identifier, host, deviceTypeIds, deviceGroupIds, dateFrom, dateTo, intersectDateFrom, intersectDateTo,
                                         entityFilter, loadDeviceGroupLink );
    }

    @Override
    public List<Device> deviceList( @WebParam( name = "deviceTypeId" ) int deviceTypeId )
        throws BGException
    {
        return super.deviceList( deviceTypeId );
    }

    @Override
    public Device deviceGet( @WebParam( name = "id" ) int id )
        throws BGException
    {
        return (Device)deviceDao.get( id );
    }

    /**
     * Тип 0 - папка; иначе тип должен существовать, и атрибуты устройства описывает описатель
     * сущности из типа.
     */
    @Override
    public int deviceUpdate( @WebParam( name = "device" ) Device device )
        throws BGException
    {
        // The device must be an InventoryDevice with a non-blank title.
        if( !(device instanceof InventoryDevice) || Utils.isBlankString( device.getTitle() ) )
        {
            throw new BGIllegalArgumentException();
        }
        // Type ids of 0 or less mean a folder, so no type is looked up and the entity spec id is
        // kept as sent.
        if( device.getDeviceTypeId() > 0 )
        {
            DeviceType type = (DeviceType)deviceTypeDirectory.get( device.getDeviceTypeId() );
            if( type == null )
            {
                throw new BGMessageException( "Не найден тип устройства с ID " + device.getDeviceTypeId() + "." );
            }
            // The entity spec id always comes from the type, so the client's value is overwritten.
            device.setEntitySpecId( type.getDeviceEntitySpecId() );
        }
        // Only saved devices (id > 0) can point at themselves, so a new device with id 0 and
        // parent 0 passes this check.
        if( device.getId() > 0 && device.getId() == device.getParentId() )
        {
            throw new BGMessageException( "Устройство не может быть родителем самого себя." );
        }
        deviceDao.update( device );
        // Returns the id the device holds after deviceDao.update.
        return device.getId();
    }

    /**
     * Конфигурация устройства, как ее получит устройство: сначала конфигурация типа, затем
     * собственная конфигурация устройства.
     */
    @Override
    public String deviceConfigPreview( @WebParam( name = "id" ) int id )
        throws BGException
    {
        Device device = (Device)deviceDao.get( id );
        if( device == null )
        {
            throw new BGMessageException( "Не найдено устройство с ID " + id + "." );
        }
        StringBuilder result = new StringBuilder();
        DeviceType type = device.getDeviceType();
        // A missing type or a blank type config adds nothing.
        if( type != null && Utils.notBlankString( type.getConfig() ) )
        {
            result.append( type.getConfig() );
        }
        if( Utils.notBlankString( device.getConfig() ) )
        {
            // Lines are joined with a newline only when both parts exist. Type config "a=1" and
            // device config "b=2" give "a=1\nb=2", while device config alone gives "b=2" with no
            // leading newline.
            if( result.length() > 0 )
            {
                result.append( '\n' );
            }
            result.append( device.getConfig() );
        }
        return result.toString();
    }
}
