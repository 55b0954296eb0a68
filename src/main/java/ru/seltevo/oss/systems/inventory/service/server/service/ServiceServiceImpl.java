/*
 * Exposes service specifications and contract services as a web service endpoint. Unfiltered spec
 * lists, single gets, updates and deletes go through the directory obtained from the container
 * context in init. Filtered lists and moves build a ServiceSpecDao on the current connection
 * instead. Contract services use one lazily created ServiceDao. init must run before any directory
 * call, because serviceSpecDir is null until then.
 */
package ru.seltevo.oss.systems.inventory.service.server.service;

import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.jws.WebParam;
import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;
import ru.seltevo.common.TreeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.systems.inventory.service.common.bean.Service;
import ru.seltevo.oss.systems.inventory.service.common.bean.ServiceSpec;
import ru.seltevo.oss.systems.inventory.service.common.service.ServiceService;
import ru.seltevo.oss.systems.inventory.service.server.bean.ServiceDao;
import ru.seltevo.oss.systems.inventory.service.server.bean.ServiceSpecDao;

@WebService(endpointInterface = "ru.seltevo.oss.systems.inventory.service.common.service.ServiceService")
public class ServiceServiceImpl extends AbstractService implements ServiceService
{
	/**
	 * Created on first use and then reused for the life of this instance, bound to the connection
	 * that was current when it was created.
	 */
	private ServiceDao serviceDao;
	private Directory<ServiceSpec> serviceSpecDir;

	private ServiceDao getServiceDao()
	{
		if (serviceDao == null) {
			serviceDao = new ServiceDao(getConnection());
		}
		return serviceDao;
	}
	
	@PostConstruct
	void init() throws BGException
	{
		// Fetches the spec directory for module 0 once, right after construction.
		this.serviceSpecDir = context.getDirectory(ServiceSpec.class, 0, true);
	}

	@Override
	public List<ServiceSpec> serviceSpecList(@WebParam(name = "moduleId") int moduleId,
		@WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo,
		@WebParam(name = "title") String title)
		throws BGException
	{
		// Only a request with no filters at all goes to the directory; any filter falls back to a
		// direct query. The filter moduleId is passed to list, while the DAO itself is built for
		// module 0.
		if (moduleId == -1 && dateFrom == null && dateTo == null && Utils.isBlankString(title))
		{
			return serviceSpecDir.list();
		}
		else
		{
			return new ServiceSpecDao(getConnection(), 0).list(moduleId, dateFrom, dateTo, title, null);
		}
	}
	
	@Override
	public ServiceSpec serviceSpecTree(Integer moduleId, Date dateFrom, Date dateTo, String title)
		throws BGException
	{
		// Builds the flat filtered list first, then hangs it under a freshly created root bean
		// titled as the top label of the tree.
		List<ServiceSpec> list = serviceSpecList(moduleId, dateFrom, dateTo, title);

		ServiceSpec root = new ServiceSpec();
		root.setTitle("Сервисы");
		
		return TreeUtils.tree(list, root);
	}

	@Override
	public ServiceSpec serviceSpecGet(@WebParam(name = "id") int id) throws BGException
	{
		return serviceSpecDir.get(id);
	}

	@Override
	public int serviceSpecUpdate(@WebParam(name = "serviceSpec") ServiceSpec serviceSpec) throws BGException
	{
		serviceSpecDir.update(serviceSpec);
		// Reads the id after the update, so that an id assigned during an insert reaches the
		// caller.
		return serviceSpec.getId();
	}

	@Override
	public void serviceSpecDelete(@WebParam(name = "id") int id) throws BGException
	{
		serviceSpecDir.delete(id);
	}

	@Override
	public void serviceSpecMove(@WebParam(name = "parentId") int id, @WebParam(name = "ids") Set<Integer> ids)
		throws BGException
	{
		// Calls the DAO directly, since move with its cycle check is a ServiceSpecDao method.
		new ServiceSpecDao(getConnection(), 0).move(id, ids);
	}

	@Override
	public List<Service> serviceList(@WebParam(name = "contractId") int contractId, @WebParam(name = "productId") int productId)
		throws BGException
	{
		return getServiceDao().list(contractId, productId);
	}

	@Override
	public int serviceUpdate(@WebParam(name = "service") Service service) throws BGException
	{
		getServiceDao().update(service);
		return service.getId();
	}

	@Override
	public void serviceDelete(@WebParam(name = "contractId") int contractId, @WebParam(name = "id") int id)
		throws BGException
	{
		getServiceDao().delete(contractId, id);
	}

	@Override
	public void serviceDeleteByProduct(@WebParam(name = "contractId") int contractId,
		@WebParam(name = "productId") int productId) throws BGException
	{
		 getServiceDao().deleteByProduct(contractId, productId);
	}
}
