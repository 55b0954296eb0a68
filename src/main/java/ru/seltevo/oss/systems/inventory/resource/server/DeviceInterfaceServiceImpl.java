/*
 * Exposes a device's interfaces (ports) and their subscriber subscriptions as a web service,
 * delegating storage to two DAOs created in init. Updates and deletions read the stored interface
 * first, so the DeviceInterfaceModifiedEvent handed to context.publishAfterCommit carries the old
 * state next to the new one, or null for a deletion. Status 0 marks a reserved interface, and
 * subscriptions block reserving, deleting and, for personal interfaces, sharing. Free-interface
 * lookups test each interface with one date-range subscription query.
 */
package ru.seltevo.oss.systems.inventory.resource.server;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.jws.WebMethod;
import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Result;
import ru.seltevo.oss.systems.inventory.resource.common.DeviceInterfaceService;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceInterface;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DevicePortSubscription;
import ru.seltevo.oss.systems.inventory.resource.common.event.DeviceInterfaceModifiedEvent;
import ru.seltevo.oss.systems.inventory.resource.server.bean.DevicePortDao;
import ru.seltevo.oss.systems.inventory.resource.server.bean.DevicePortSubscriptionDao;

@WebService(endpointInterface = "ru.seltevo.oss.systems.inventory.resource.common.DeviceInterfaceService")
public class DeviceInterfaceServiceImpl extends AbstractService implements DeviceInterfaceService
{
    /**
     * Both DAOs are built in init from the same connection and moduleId, so every service method
     * depends on init having run first.
     */
    private DevicePortDao devicePortDao;
    private DevicePortSubscriptionDao devicePortSubscriptionDao;

    /**
     * Runs once after construction, before the container calls any service method.
     */
    @PostConstruct
    protected void init()
    {
        devicePortDao = new DevicePortDao(getConnection(), moduleId);
        devicePortSubscriptionDao = new DevicePortSubscriptionDao(getConnection(), moduleId);
    }

    @Override
    @Deprecated
    @WebMethod(exclude = true)
    public List<DeviceInterface> devicePortList(int deviceId) throws BGException
    {
       return devicePortList(deviceId, false);
    }

    @Override
    public List<DeviceInterface> devicePortList(int deviceId, boolean loadSubscription) throws BGException
    {
        return devicePortDao.list(deviceId, -1, true, true, loadSubscription);
    }

    @Override
    public DeviceInterface devicePort(int deviceId, int port) throws BGException
    {
        return devicePortDao.get(deviceId, port);
    }

    /**
     * Deletion is refused while any subscription on the interface exists; the old interface is
     * read before deleting so the event can still describe it.
     */
    @Override
    public void devicePortDelete(int deviceId, int port) throws BGException
    {
        List<DevicePortSubscription> subs = devicePortSubscriptionDao.list(deviceId, port, null, null);
        if (subs.size() > 0)
        {
            throw new BGException("На этот интерфейс есть подписчики, удалите вначале их");
        }
        DeviceInterface oldIface = devicePortDao.get(deviceId, port);
        devicePortDao.delete(deviceId, port);
        context.publishAfterCommit(new DeviceInterfaceModifiedEvent(moduleId, userId, oldIface, null));
    }

    @Override
    public void devicePortUpdate(DeviceInterface port) throws BGException
    {
        // A null oldPort means nothing is stored for this device and port yet, so the reservation
        // check below is skipped.
        DeviceInterface oldPort = devicePortDao.get(port.getDeviceId(), port.getPort());
        // status 0 - interface is reserved
        if (oldPort != null && oldPort.getStatus() != 0 && port.getStatus() == 0)
        {
            List<DevicePortSubscription> subs = devicePortSubscriptionDao.list(port.getDeviceId(), port.getPort(), null, null);
            if (subs.size() > 0)
            {
                throw new BGException("Вы не можете зарезервировать интерфейс, так как на него есть подписчики ");
            }
        }
        devicePortDao.update(port);
        context.publishAfterCommit(new DeviceInterfaceModifiedEvent(moduleId, userId, oldPort, port));
    }

    @Override
    public boolean devicePortSubscribe(int subscriberId, String subscriberTitle, int deviceId, int port, Date dateFrom, Date dateTo,
            boolean isInterfacePersonal) throws BGException
    {
        DeviceInterface devicePort = devicePort(deviceId, port);
        if (devicePort == null)
        {
            throw new BGMessageException("Этого интерфейса нет на этом устройтстве ");
        }
        // Reserved interfaces accept no subscriptions at all, whatever isInterfacePersonal says.
        if (devicePort.getStatus() == 0)
        {
            throw new BGMessageException("Этот интерфейс зарезервирован на устройтстве ");

        }
        // The subscriber's existing subscriptions are removed before the overlap check, so their
        // own earlier subscription on this interface does not count against them.
        devicePortUnsubscribe(subscriberId);

        // Only a personal interface rejects a subscriber whose date range overlaps others;
        // otherwise several subscribers may share it.
        if (isInterfacePersonal)
        {
            List<DevicePortSubscription> subList = devicePortSubscriptionDao.list(deviceId, port, dateFrom, dateTo);
            if (subList.size() > 0)
                throw new BGMessageException("Этот интерфейс испольузется другими подписчиками");
        }

        DevicePortSubscription result = new DevicePortSubscription();
        result.setId(-1);
        result.setDeviceId(deviceId);
        result.setPortId(port);
        result.setDateFrom(dateFrom);
        result.setDateTo(dateTo);
        result.setSubscriberId(subscriberId);
        result.setSubscriberTitle(subscriberTitle);

        devicePortSubscriptionDao.update(result);
        // Failures surface only as exceptions, so a normal return is always true.
        return true;
    }

    @Override
    public void devicePortUnsubscribe(int subscriberId) throws BGException
    {
        devicePortSubscriptionDao.deleteBySubscriberId(subscriberId);
    }

    @Override
    public Result<DevicePortSubscription> devicePortSubscriptionList(int deviceId, int port, Date dateFrom, Date dateTo, Page page)
            throws BGException
    {
        return devicePortSubscriptionDao.list(deviceId, port, dateFrom, dateTo, page);
    }

    @Override
    public Integer nextFreeInterface(int deviceId, Date dateFrom, Date dateTo) throws BGException
    {
        List<DeviceInterface> portList = devicePortDao.list(deviceId, 1, false, false, null);

        devicePortList(deviceId, false);
        
        Integer port = null;
        // Interfaces are tested in the order the DAO returns them and the first one with no
        // subscription in the range wins: for ports 1, 2 and 3 where port 1 is taken, the result
        // is 2.
        DIL: for (DeviceInterface iface : portList)
        {
            List<DevicePortSubscription> subList = devicePortSubscriptionDao.list(deviceId, iface.getPort(), dateFrom, dateTo);

            if (subList.size() == 0)
            {
                port = iface.getPort();
                break DIL;

            }
        }
        // An empty interface list or a fully booked one both end here, so the method never returns
        // null.
        if (port == null)
        {
            throw new BGMessageException("Нет свободных интерфейсов в ресурсе ");
        }
        return port;
    }

    @Override
    public List<DeviceInterface> deviceInterfaceListFree(int deviceId, Date dateFrom, Date dateTo, String interfaceTitle) throws BGException
    {
        List<DeviceInterface> result = new ArrayList<>();
        List<DeviceInterface> portList = devicePortDao.list(deviceId, 1, true, false, interfaceTitle);

        // Same test as nextFreeInterface but collects every free interface instead of stopping at
        // the first, costing one subscription query per interface.
        for (DeviceInterface iface : portList)
        {
            List<DevicePortSubscription> subList = devicePortSubscriptionDao.list(deviceId, iface.getPort(), dateFrom, dateTo);

            if (subList.size() == 0)
            {
                result.add(iface);
            }
        }

        return result;
    }
}
