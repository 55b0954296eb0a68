/*
 * Web service endpoint for services. Reads by id, full listing, updates and deletes go through a
 * Directory of Service obtained from the context. Listing by module goes through a ServiceDao on
 * this service's connection. Each change publishes a ServicesChangedEvent after commit.
 */
package ru.seltevo.bgbilling.kernel.module.server.service;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;
import ru.seltevo.bgbilling.kernel.module.common.service.ServiceService;
import ru.seltevo.bgbilling.kernel.module.server.bean.ServiceDao;
import ru.seltevo.bgbilling.kernel.module.server.event.ServicesChangedEvent;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.module.common.service.ServiceService")
public class ServiceServiceImpl extends AbstractService implements ServiceService {

    private ServiceDao serviceDao;
    private Directory<Service> directory;

    @PostConstruct
    protected void init() throws BGException {
        this.serviceDao = new ServiceDao(getConnection());
        // Both fields are set here in init, so every endpoint method depends on this having run.
        this.directory = context.getDirectory(Service.class, 0);
    }

    @Override
    @WebMethod
    public Service serviceGet(@WebParam(name = "serivceId") int serivceId) throws BGException {
        return this.directory.get(serivceId);
    }

    @Override
    public List<Service> serviceList(int moduleId) throws BGException {
        // A positive module id filters through the DAO; zero or any negative value returns every
        // service in the directory.
        if (moduleId > 0) {
            return this.serviceDao.list(moduleId);
        } else {
            return this.directory.list();
        }
    }

    @Override
    public int serviceUpdate(Service service) throws BGException {
        this.directory.update(service);

        context.publishAfterCommit(new ServicesChangedEvent(userId));

        // The id is read after directory.update, so it reflects any id set on the object during
        // the update.
        return service.getId();
    }

    @Override
    public void serviceDelete(int id) throws BGException {
        this.directory.delete(id);


        context.publishAfterCommit(new ServicesChangedEvent(userId));
    }

}
