/*
 * SOAP web service contract over two pools of network resources, vlans and IP address blocks, each
 * arranged under categories with a root accessor and each open to subscription by a subscriber for
 * a date interval. Device-bound overloads that share a name with a category-based replacement are
 * deprecated and excluded from the endpoint, leaving the replacement as the published operation.
 * Subscription histories come back as paged Result objects.
 */
package ru.seltevo.oss.systems.inventory.resource.common;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Result;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpCategory;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResource;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResourceNet;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResourceRange;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResourceSubscription;
import ru.seltevo.oss.systems.inventory.resource.common.bean.VlanCategory;
import ru.seltevo.oss.systems.inventory.resource.common.bean.VlanResource;
import ru.seltevo.oss.systems.inventory.resource.common.bean.VlanResourceSubscription;

/**
 * Registers IpResourceSubscription with JAXB, because the element type of
 * Result<IpResourceSubscription> is erased and not otherwise visible to binding.
 */
@WebService
@XmlSeeAlso({IpResourceSubscription.class})
public interface ResourceService {
	List<VlanResource> vlanResourceList(@WebParam(name = "categoryId") int categoryId) throws BGException;
	VlanResource vlanResourceGet(@WebParam(name = "id") int id) throws BGException;
	int vlanResourceUpdate(@WebParam(name = "vlan") VlanResource vlan) throws BGException;
	void vlanResourceDelete(@WebParam(name = "id") int id) throws BGException;

	/**
	 * Получение следующего свободного vlan от определенного устройства.
	 * Для данного устройства, добавленные интерфейсные vlan являются полностью занятыми.
	 */
	@Deprecated
	Integer nextFreeVlan(int vlanResourceCategoryId, int deviceId, Date dateFrom, Date dateTo) throws BGException;

	/**
	 * Получение следующего свободного vlan от определенного устройства.
	 * Для данного устройства, добавленные интерфейсные vlan являются полностью занятыми.
	 */
	@Deprecated
	@WebMethod(exclude = true)
	Integer freeVlan(@WebParam(name = "vlanResourceCategoryIds") Set<Integer> vlanResourceCategoryIds, @WebParam(name = "deviceId") int deviceId, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo) throws BGException;

	// Differs from the published overload below only by its deviceId; it is excluded from the
	// endpoint so the two do not collide under one operation name.
	@Deprecated
	@WebMethod(exclude = true)
	boolean vlanResourceSubscribe(@WebParam(name = "vlan") int vlan, @WebParam(name = "subscriberId") int subscriberId, @WebParam(name = "subscriberTitle") String subscriberTitle, @WebParam(name = "deviceId") int deviceId, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo, @WebParam(name = "vlanResourceCategoryIds") Set<Integer> vlanResourceCategoryIds, @WebParam(name = "isVlanPersonal") boolean isVlanPersonal) throws BGException;

	/**
	 * Получение следующего свободного vlan, исходя из определенного набора категорий и временного интервала.
	 */
	Integer freeVlan(@WebParam(name = "vlanResourceCategoryIds") Set<Integer> vlanResourceCategoryIds, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo) throws BGException;

	// Subscribes a subscriber to a given vlan number within the listed categories for the date
	// interval and reports the outcome as a boolean; freeVlan with the same categories and dates
	// supplies a free vlan.
	boolean vlanResourceSubscribe(@WebParam(name = "vlan") int vlan, @WebParam(name = "subscriberId") int subscriberId, @WebParam(name = "subscriberTitle") String subscriberTitle, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo, @WebParam(name = "vlanResourceCategoryIds") Set<Integer> vlanResourceCategoryIds, @WebParam(name = "isVlanPersonal") boolean isVlanPersonal) throws BGException;
	// Unlike the subscribe call, this takes a subscriber id rather than a vlan number and has no
	// web parameter names.
	void vlanResourceUnsubscribe(int subscriberId) throws BGException;

	// Returns a plain List for a vlan resource id, while vlanSubscriptionList takes the same id and
	// returns a paged Result; the two are not interchangeable.
	List<VlanResourceSubscription> vlanSubscriptionList1(int vlanResourceId, Date dateFrom, Date dateTo) throws BGException;
	// The paged, published form: Page selects the slice of subscriptions for the vlan resource
	// within the dates.
	Result<VlanResourceSubscription> vlanSubscriptionList(@WebParam(name = "vlanResourceId") int vlanResourceId, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo, @WebParam(name = "page") Page page) throws BGException;

	// Vlan categories are exposed only through their root, unlike IP categories, which also have a
	// flat list.
	VlanCategory vlanCategoryRoot() throws BGException;
	int vlanCategoryUpdate(@WebParam(name = "category") VlanCategory category) throws BGException;
	void vlanCategoryDelete(@WebParam(name = "id") int id) throws BGException;

	IpCategory ipCategoryRoot() throws BGException;
	List<IpCategory> ipCategoryList() throws BGException;
	// Takes a collection of category ids, so IP resources from several categories come back in one
	// list, whereas vlanResourceList takes a single category id.
	List<IpResource> ipResourceList(@WebParam(name = "categoryIds") Collection<Integer> categoryIds) throws BGException;
	int ipCategoryUpdate(@WebParam(name = "category") IpCategory category) throws BGException;
	void ipCategoryDelete(@WebParam(name = "id") int id) throws BGException;

	// Update and delete both take skipSubscriptionCheck; ipResourceDelete names only that flag for
	// SOAP and leaves its id without an explicit @WebParam name.
	int ipResourceUpdate(@WebParam(name = "resource") IpResource resource, @WebParam(name = "skipSubscriptionCheck") boolean skipSubscriptionCheck) throws BGException;
	void ipResourceDelete(int id, @WebParam(name = "skipSubscriptionCheck") boolean skipSubscriptionCheck) throws BGException;

	// Device- and interface-bound search excluded from the endpoint; the published overload below
	// drops deviceId and interfaceId and keeps the remaining parameters in the same order.
	@Deprecated
	@WebMethod(exclude = true)
	List<IpResourceRange> freeIpResourceRangeList(@WebParam(name = "deviceId") int deviceId, @WebParam(name = "interfaceId") int interfaceId, @WebParam(name = "ipResourceCategoryIds") Collection<Integer> ipResourceCategoryIds, @WebParam(name = "ipResourceIds") Collection<Integer> ipResourceIds, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo, @WebParam(name = "range") int range, @WebParam(name = "max") int max) throws BGException;

	@Deprecated
	@WebMethod(exclude = true)
	List<IpResourceNet> freeIpResourceNetList(@WebParam(name = "deviceId") int deviceId, @WebParam(name = "interfaceId") int interfaceId, @WebParam(name = "ipResourceCategoryIds") Collection<Integer> ipResourceCategoryIds, @WebParam(name = "ipResourceIds") Collection<Integer> ipResourceIds, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo, @WebParam(name = "mask") int mask, @WebParam(name = "max") int max) throws BGException;

	// Range and net searches share the same filters (category ids, resource ids, date interval and
	// max) and differ in the int parameter, range versus mask, and in returning ranges versus
	// nets.
	List<IpResourceRange> freeIpResourceRangeList(@WebParam(name = "ipResourceCategoryIds") Collection<Integer> ipResourceCategoryIds, @WebParam(name = "ipResourceIds") Collection<Integer> ipResourceIds, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo, @WebParam(name = "range") int range, @WebParam(name = "max") int max) throws BGException;
	List<IpResourceNet> freeIpResourceNetList(@WebParam(name = "ipResourceCategoryIds") Collection<Integer> ipResourceCategoryIds, @WebParam(name = "ipResourceIds") Collection<Integer> ipResourceIds, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo, @WebParam(name = "mask") int mask, @WebParam(name = "max") int max) throws BGException;

	// Address bounds travel as raw byte arrays, the same pair ipResourceUnsubscribe accepts, and
	// the created IpResourceSubscription is returned, unlike the boolean from
	// vlanResourceSubscribe.
	IpResourceSubscription ipResourceSubscribe(@WebParam(name = "subscriberId") int subscriberId, @WebParam(name = "subscriberTitle") String subscriberTitle, @WebParam(name = "ipResourceCategoryIds") Collection<Integer> ipResourceCategoryIds, @WebParam(name = "ipResourceId") int ipResourceId, @WebParam(name = "addressFrom") byte[] addressFrom, @WebParam(name = "addressTo") byte[] addressTo, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo) throws BGException;
	// Takes a subscriber id, a subscription id and address bounds, whereas vlanResourceUnsubscribe
	// takes only a subscriber id.
	void ipResourceUnsubscribe(@WebParam(name = "subscriberId") int subscriberId, @WebParam(name = "ipResourceSubscriptionId") int ipResourceSubscriptionId, @WebParam(name = "addressFrom") byte[] addressFrom, @WebParam(name = "addressTo") byte[] addressTo) throws BGException;

	// Paged like vlanSubscriptionList: it takes one IP resource id, a date interval and a Page,
	// and returns a Result.
	Result<IpResourceSubscription> ipSubscriptionList(@WebParam(name = "ipResourceId") int ipResourceId, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo, @WebParam(name = "page") Page page) throws BGException;
}
