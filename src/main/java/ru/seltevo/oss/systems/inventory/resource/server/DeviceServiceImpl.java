/*
 * Generic web-service base for device groups, device types and devices, parameterised by the
 * concrete device and type classes. Group storage is fixed here, while the type directory and
 * device DAO come from abstract factory methods a subclass supplies; init wires all three once,
 * after construction. Most methods forward straight to one of these objects; type deletion first
 * checks the device DAO for dependent devices.
 */
package ru.seltevo.oss.systems.inventory.resource.server;

import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.systems.inventory.resource.common.DeviceService;
import ru.seltevo.oss.systems.inventory.resource.common.bean.Device;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceGroup;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceType;
import ru.seltevo.oss.systems.inventory.resource.server.bean.DeviceDao;
import ru.seltevo.oss.systems.inventory.resource.server.bean.DeviceGroupDao;
import ru.seltevo.oss.systems.inventory.resource.server.bean.DeviceTypeDao;

@WebService(endpointInterface = "ru.seltevo.oss.systems.inventory.resource.common.DeviceService")
public abstract class DeviceServiceImpl<D extends Device<D, T>, T extends DeviceType> 
        extends AbstractService implements DeviceService<D, T> 
{
    /**
     * Protected so subclasses can reach the same instances that init creates; all three stay null
     * until init runs.
     */
    protected DeviceGroupDao deviceGroupDao = null;
    protected Directory<T> deviceTypeDirectory = null;
    protected DeviceDao<D, T> deviceDao = null;
    
    @PostConstruct
    protected void init() throws BGException
    {
        // The group DAO is created before the factory methods run, so a subclass factory may
        // already rely on it.
        this.deviceGroupDao = new DeviceGroupDao(getConnection(), moduleId);
        this.deviceTypeDirectory = getDeviceTypeDirectory();
        this.deviceDao = getDeviceDao();
    }

    @Override
    public DeviceGroup deviceGroupGet(int id) throws BGException
    {
        return this.deviceGroupDao.get(id);
    }

    @Override
    public DeviceGroup deviceGroupRoot() throws BGException
    {
        return this.deviceGroupDao.root();
    }

    @Override
    public void deviceGroupDelete(int id) throws BGException
    {
        this.deviceGroupDao.delete(id);
    }

    /**
     * The id is read from the bean after the DAO call, so the caller gets whatever id the bean
     * holds once update returns.
     */
    @Override
    public int deviceGroupUpdate(DeviceGroup b) throws BGException
    {
        this.deviceGroupDao.update(b);
        return b.getId();
    }
    
    @Override
    public List<T> deviceTypeList() throws BGException {
        return this.deviceTypeDirectory.list();
    }

    /**
     * Deletion is refused with a user-facing message while listByType finds at least one device of
     * this type.
     */
    @Override
    public void deviceTypeDelete(int id) throws BGException 
    {
        if( this.deviceDao.listByType(id, false).size() > 0)
            throw new BGMessageException("Удаление невозможно, существуют зависимые устройства");
        
        this.deviceTypeDirectory.delete(id);
    }

    /**
     * As with groups, the returned id is taken from the bean after the directory update.
     */
    @Override
    public int deviceTypeUpdate(T d) throws BGException {
        this.deviceTypeDirectory.update(d);
        return d.getId();
    }

    @Override
    public D deviceRoot(String identifier, String host, Set<Integer> deviceTypeIds, 
            Set<Integer> deviceGroupIds, Date dateFrom, Date dateTo, Date intersectDateFrom,
            Date intersectDateTo, List<FilterEntityAttr> entityFilter, boolean loadDeviceGroupLink) throws BGException
    {
        return this.deviceDao.root(identifier, host, deviceTypeIds, deviceGroupIds, dateFrom,
                dateTo, intersectDateFrom, intersectDateTo, entityFilter, loadDeviceGroupLink);
    }

    @Override
    public void deviceMove(int newParentId, Set<Integer> children) throws BGException 
    {
        this.deviceDao.move(newParentId, children);
    }

    @Override
    public void deviceDelete(int id) throws BGException
    {
        this.deviceDao.delete(id);
    }

    /**
     * Forwards with false as the second argument, the same flag deviceTypeDelete passes to
     * listByType.
     */
    @Override
    public List<D> deviceList(int deviceTypeId) throws BGException 
    {
        return this.deviceDao.list(deviceTypeId, false);
    }
    
    /**
     * Called once from init; the result is stored in deviceTypeDirectory and used by every type
     * operation.
     */
    protected abstract Directory<T> getDeviceTypeDirectory() throws BGException;
    
    /**
     * Called once from init; the result backs the device and type-deletion operations.
     */
    protected abstract DeviceDao<D, T> getDeviceDao() throws BGException;
    
    protected abstract DeviceTypeDao<T> getDeviceTypeDao() throws BGException;
}
