/*
 * Web service endpoint that manages product specifications and contract products, and keeps each
 * product's services in step with its specification's service links. Storage goes through data
 * access objects that are created on first use, and through a specification directory taken from
 * the context. productUpdate saves the product, then reuses, rewrites or deletes services over the
 * periods where the product and each link overlap. Deleting a product also removes its services
 * and periods. Changes are announced as events published after commit, and a deletion first asks
 * the event processor whether it may go ahead.
 */
package ru.seltevo.oss.systems.inventory.product.server.service;

import seltevo.billing.common.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.jws.WebParam;
import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.common.TreeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.systems.inventory.product.common.bean.Product;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductPeriod;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpec;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecActivationMode;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecServiceLink;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductUtils;
import ru.seltevo.oss.systems.inventory.product.common.event.ProductModifiedEvent;
import ru.seltevo.oss.systems.inventory.product.common.event.ProductModifyEvent;
import ru.seltevo.oss.systems.inventory.product.common.event.ProductPeriodModifiedEvent;
import ru.seltevo.oss.systems.inventory.product.common.event.ServiceLinkModifiedEvent;
import ru.seltevo.oss.systems.inventory.product.common.service.ProductService;
import ru.seltevo.oss.systems.inventory.product.server.ProductSpecMap;
import ru.seltevo.oss.systems.inventory.product.server.bean.ProductDao;
import ru.seltevo.oss.systems.inventory.product.server.bean.ProductPeriodDao;
import ru.seltevo.oss.systems.inventory.product.server.bean.ProductSpecActivationModeDao;
import ru.seltevo.oss.systems.inventory.product.server.bean.ProductSpecDao;
import ru.seltevo.oss.systems.inventory.product.server.bean.ProductSpecServiceLinkDao;
import ru.seltevo.oss.systems.inventory.service.common.bean.Service;
import ru.seltevo.oss.systems.inventory.service.common.service.ServiceService;

@WebService(endpointInterface = "ru.seltevo.oss.systems.inventory.product.common.service.ProductService")
public class ProductServiceImpl extends AbstractService implements ProductService {

	/**
	 * Injected service used to list, save and delete the services that belong to products.
	 */
	@Resource
	private ServiceService serviceService;
	
	/**
	 * Fetched from the context on the first call and then kept for the life of this instance.
	 */
	private Directory<ProductSpec> productSpecDir;
	/**
	 * These data access objects are built on first use with the connection and userId current at
	 * that moment, and later calls reuse them.
	 */
	private ProductSpecDao productSpecDao;
	private ProductDao productDao;
	private ProductPeriodDao productPeriodDao;

	private Directory<ProductSpec> getProductSpecDir() throws BGException {
		if(productSpecDir == null) {
			productSpecDir = context.getDirectory(ProductSpec.class, 0, true);
		}
		return productSpecDir;
	}

	/**
	 * Module 0 is passed here, not this.moduleId, so specification queries are not tied to the
	 * current module.
	 */
	private ProductSpecDao getProductSpecDao() {
		if(productSpecDao == null) {
			productSpecDao = new ProductSpecDao(getConnection(), 0, userId);
		}
		return productSpecDao;
	}

	private ProductDao getProductDao() {
		if (productDao==null){
			productDao = new ProductDao( getConnection(), userId);
		}
		return productDao;
	}

	private ProductPeriodDao getProductPeriodDao(){
		if (productPeriodDao==null){
			productPeriodDao = new ProductPeriodDao( getConnection(), userId);
		}
		return productPeriodDao;
	}

	@PostConstruct
	protected void init() {
	}

	@Override
	public ProductSpec productSpecGet(int id) throws BGException {
		return getProductSpecDir().get(id);
	}

	@Override
	public ProductSpec productSpecGetByIdentifier(
			@WebParam(name = "identifier") String identifier)
			throws BGException {
		return getProductSpecDao().getByIdentifier(identifier);
	}

	/**
	 * A null moduleId falls back to this service's own module when that is positive. With nothing
	 * to filter on (null or negative module, no dates, blank title, empty attribute filter) the
	 * whole directory is returned; otherwise the data access object runs a filtered query.
	 * Example: moduleId null, this.moduleId 0, all else empty gives the directory list; with
	 * this.moduleId 5 it queries module 5 instead.
	 */
	@Override
	public List<ProductSpec> productSpecList(Integer moduleId, Date dateFrom, Date dateTo, String title, List<FilterEntityAttr> entityFilter) throws BGException {
		if (moduleId == null && this.moduleId > 0) {
			moduleId = this.moduleId;
		}
		if ((moduleId == null || moduleId < 0) && dateFrom == null && dateTo == null && Utils.isBlankString(title) && (entityFilter == null || entityFilter.size() == 0)) {
			return getProductSpecDir().list();
		}
		return getProductSpecDao().list(moduleId, dateFrom, dateTo, title, entityFilter);
	}

	/**
	 * The filtered list is arranged by TreeUtils under a new root that has no id and only a title,
	 * so the caller gets one tree instead of a flat list.
	 */
	@Override
	public ProductSpec productSpecTree(Integer moduleId, Date dateFrom, Date dateTo, String title, List<FilterEntityAttr> entityFilter) throws BGException {
		List<ProductSpec> list = productSpecList(moduleId, dateFrom, dateTo, title, entityFilter);
		ProductSpec root = new ProductSpec();
		root.setTitle("Продукты");
		return TreeUtils.tree(list, root);
	}

	/**
	 * The id is read back from the object after the directory update, so a new specification's id
	 * is whatever the update leaves in it.
	 */
	@Override
	public int productSpecUpdate(ProductSpec productSpec) throws BGException {
		getProductSpecDir().update(productSpec);
		return productSpec.getId();
	}

	@Override
	public void productSpecDelete(int id) throws BGException {
		getProductSpecDir().delete(id);
	}

	/**
	 * A fresh data access object is made on each call with module 0; unlike the other ones it is
	 * not kept.
	 */
	@Override
	public List<ProductSpecActivationMode> productSpecActivationModeList(int productSpecId, Date date) throws BGException {
		return new ProductSpecActivationModeDao(getConnection(), 0).list(productSpecId, date);
	}

	@Override
	public void productSpecMove(int id, Set<Integer> ids) throws BGException {
		getProductSpecDao().move(id, ids);
	}

	@Override
	public List<ProductSpecServiceLink> serviceLinkList(int productSpecId, Date date) throws BGException {
		return new ProductSpecServiceLinkDao(getConnection(), 0).list(productSpecId, date);
	}

	/**
	 * The event is queued for after commit and carries the whole new link list, not a difference
	 * from the old one.
	 */
	@Override
	public void serviceLinkUpdate(int productSpecId, List<ProductSpecServiceLink> linkList) throws BGException {
		new ProductSpecServiceLinkDao(getConnection(), 0).update(productSpecId, linkList);
		context.publishAfterCommit(new ServiceLinkModifiedEvent( moduleId, userId, productSpecId, linkList));
	}

	/**
	 * Products come from the DAO, and each one still running now gets the subscription bounds of
	 * its product period, looked up with now as both time bounds.
	 */
	@Override
	public List<Product> productList(int moduleId, int contractId, int accountId, boolean kernel, Date timeFrom, Date timeTo,
								Date intersectTimeFrom, Date intersectTimeTo, boolean nonActive) throws BGException {
		List<Product> result = getProductDao().list(moduleId, contractId, accountId, kernel, timeFrom, timeTo, intersectTimeFrom, intersectTimeTo, nonActive, true);
		Date now = new Date();

		List<ProductPeriod> productPeriodList = getProductPeriodDao().list(-1, contractId, accountId, true,now, now, true);
		// Keyed by product id; if several periods come back for one product, the last one in the
		// list wins.
		Map<Integer, ProductPeriod> productPeriodMap = new HashMap<Integer, ProductPeriod>();
		for (int i = 0, size = productPeriodList.size(); i < size; i++) {
			ProductPeriod productPeriod = productPeriodList.get(i);
			productPeriodMap.put(productPeriod.getProductId(), productPeriod);
		}

		for (int i = 0, size = result.size(); i < size; i++) {
			Product product = result.get(i);
			// Products whose end time has already passed keep their subscription fields untouched;
			// open-ended or future ones are filled in.
			if(product.getTimeTo() != null && product.getTimeTo().before(now)) {
				continue;
			}
			ProductPeriod productPeriod = productPeriodMap.get(product.getId());
			if (productPeriod != null) {
				product.setSubscriptionTimeFrom(productPeriod.getTimeFrom());
				product.setSubscriptionTimeTo(productPeriod.getTimeTo());
			}
		}
		return result;
	}

	/**
	 * Only an existing product (id above 0) has a previous state. Its services are keyed by
	 * service spec id, so a later service with the same spec replaces an earlier one in the map.
	 */
	@Override
	public int productUpdate(Product product) throws BGException {

		int contractId = product.getContractId();
		ProductDao productDao = getProductDao();
		Product oldProduct;
		Map<Integer, Service> oldServiceMap;
		if(product.getId() > 0) {
			oldProduct = productDao.get(product.getId());
			List<Service> oldServiceList = serviceService.serviceList(contractId, product.getId());
			oldServiceMap = new HashMap<Integer, Service>();
			for (Service service : oldServiceList) {
				oldServiceMap.put(service.getServiceSpecId(), service);
			}
		} else {
			oldProduct = null;
			oldServiceMap = null;
		}
		// The product is saved before its services are built, so services for a new product take
		// their productId from the product after this save.
		getProductDao().update(product);

		Service oldService;
		List<Service> newServiceList = new ArrayList<Service>();
		ProductSpecMap productSpecMap = ProductSpecMap.getInstance();
		ProductSpecMap.ProductSpecItem productSpecItem = productSpecMap.get(product.getProductSpecId());
		Calendar utilCalendar = new GregorianCalendar();
		// Each link of the product's specification whose dates overlap the product period gives
		// one service. Its bounds are worked out by ProductUtils from both the product and the
		// link dates.
		for (ProductSpecServiceLink serviceLink : productSpecItem.serviceLinkList) {
			if((TimeUtils.periodInRange(product.getTimeTo(), product.getTimeFrom(), serviceLink.getDateFrom(), serviceLink.getDateTo()))) {
				Date timeFrom = ProductUtils.timeFrom(product.getTimeFrom(), serviceLink.getDateFrom(), utilCalendar);
				Date timeTo = ProductUtils.timeTo(product.getTimeTo(), serviceLink.getDateTo(), utilCalendar);
				if(oldServiceMap != null) {
					// The entry is removed so that whatever is left in the map after the loop
					// belongs to no current link and is deleted below.
					oldService = oldServiceMap.remove(serviceLink.getServiceSpecId());
					// Bounds match when both are null or both are equal dates. An unchanged old
					// service is kept as it is and not saved again.
					if (oldService != null &&
							(timeFrom == null && oldService.getTimeFrom() == null || timeFrom != null && timeFrom.equals(oldService.getTimeFrom())) &&
							(timeTo == null && oldService.getTimeTo() == null || timeTo != null && timeTo.equals(oldService.getTimeTo()))) {
						newServiceList.add(oldService);
						continue;
					}
				} else {
					oldService = null;
				}
				// When an old service existed for this spec, its id is reused so the save rewrites
				// it instead of adding a second one.
				Service service = new Service();
				if(oldService!=null){
					service.setId(oldService.getId());
				}
				service.setContractId(product.getContractId());
				service.setAccountId(product.getAccountId());
				service.setProductId(product.getId());
				service.setServiceSpecId(serviceLink.getServiceSpecId());
				service.setTimeFrom(timeFrom);
				service.setTimeTo(timeTo);
				service.setDeviceState(product.getDeviceState());

				serviceService.serviceUpdate(service);
				newServiceList.add(service);
			}
		}

		//удаляем лишние услуги
		if(oldServiceMap != null) {
			// For a new product the map is null and nothing is deleted.
			for (Service service : oldServiceMap.values()) {
				serviceService.serviceDelete(contractId, service.getId());
			}
		}

		// The rebuilt service list rides in the event. oldProduct is null for a new product, which
		// marks it as a creation.
		product.setServiceList(newServiceList);
		context.publishAfterCommit(new ProductModifiedEvent(moduleId, product.getContractId(), userId, oldProduct, product));
		return product.getId();
	}

	@Override
	public Product productGet(int contractId, int productId) throws BGException {
		return getProductDao().get(contractId, productId);
	}

	/**
	 * The services and periods are read before their bulk deletes so that the removed product can
	 * still carry them in the events. The modify event is requested synchronously, and if it is
	 * not marked processed a BGMessageException with its message is thrown before any event is
	 * published. Otherwise one product event and one event per removed period are queued for after
	 * commit, each with null as the new state.
	 */
	@Override
	public void productDelete(int contractId, int productId) throws BGException {
		Product oldProduct = getProductDao().getAndDelete(contractId, productId);

		List<Service> oldServiceList = serviceService.serviceList(contractId, productId);
		oldProduct.setServiceList(oldServiceList);
		serviceService.serviceDeleteByProduct(contractId, productId);

		List<ProductPeriod> oldProductPeriodList = getProductPeriodDao().list(contractId, productId);
		getProductPeriodDao().deleteByProductId(contractId, productId);

		ProductSpec productSpec = getProductSpecDir().get( oldProduct.getProductSpecId());
		ProductModifyEvent productModifyEvent
				= EventProcessor.getInstance().request( new ProductModifyEvent( contractId, userId, productSpec, oldProduct, null, true, true));
		if (!productModifyEvent.isProcess()) {
			throw new BGMessageException( productModifyEvent.getMessage());
		}

		context.publishAfterCommit(new ProductModifiedEvent(moduleId, oldProduct.getContractId(), userId, oldProduct, null));
		for( ProductPeriod oldProductPeriod : oldProductPeriodList)
			context.publishAfterCommit( new ProductPeriodModifiedEvent(moduleId, contractId, userId, oldProduct, oldProductPeriod, null));
	}

	/**
	 * The product is loaded with the contractId argument, and getAndUpdate returns the previous
	 * period, so the event carries both the old and the new state. The returned id is read after
	 * the update.
	 */
	@Override
	public int productPeriodUpdate( int contractId, @WebParam(name = "productPeriod") ProductPeriod productPeriod) throws BGException {
		Product product = productGet(contractId, productPeriod.getProductId());
		ProductPeriod oldProductPeriod = getProductPeriodDao().getAndUpdate(productPeriod);
		context.publishAfterCommit(new ProductPeriodModifiedEvent(moduleId, productPeriod.getContractId(), userId, product, oldProductPeriod, productPeriod));
		return productPeriod.getId();
	}

	@Override
	public List<ProductPeriod> productPeriodList(int contractId, int productId) throws BGException {
		return getProductPeriodDao().list(contractId, productId);
	}

}
