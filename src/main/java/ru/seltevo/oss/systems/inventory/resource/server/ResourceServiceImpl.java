/*
 * Manages an inventory of VLAN numbers and IP address ranges, grouped into categories, and the
 * subscriptions of subscribers to them, exposed as a web service. Each operation delegates storage
 * to one of the DAO fields, which `init` builds from `getConnection()` and `moduleId`, so no
 * method works before `init` has run. Update methods first check for overlap with other resources
 * of the same category, then refuse to move bounds or dates while subscribers exist. An IP
 * subscription is written twice, once as a subscription and once as a "real" record that starts no
 * earlier than today. The IP resource and IP subscription operations then pass a modified,
 * subscribed or unsubscribed event to `context.publishAfterCommit`.
 */
package ru.seltevo.oss.systems.inventory.resource.server;

import seltevo.billing.common.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.jws.WebMethod;
import javax.jws.WebService;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.common.inet.IpAddress;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Result;
import ru.seltevo.common.util.RangedIntegerSet;
import ru.seltevo.oss.systems.inventory.resource.common.ResourceService;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpCategory;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResource;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResourceNet;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResourceRange;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResourceSubscription;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResourceSubscriptionReal;
import ru.seltevo.oss.systems.inventory.resource.common.bean.VlanCategory;
import ru.seltevo.oss.systems.inventory.resource.common.bean.VlanResource;
import ru.seltevo.oss.systems.inventory.resource.common.bean.VlanResourceSubscription;
import ru.seltevo.oss.systems.inventory.resource.common.event.IpResourceModifiedEvent;
import ru.seltevo.oss.systems.inventory.resource.common.event.IpResourceSubscribedEvent;
import ru.seltevo.oss.systems.inventory.resource.common.event.IpResourceUnsubscribedEvent;
import ru.seltevo.oss.systems.inventory.resource.server.bean.IpCategoryDao;
import ru.seltevo.oss.systems.inventory.resource.server.bean.IpResourceDao;
import ru.seltevo.oss.systems.inventory.resource.server.bean.IpResourceSubscriptionDao;
import ru.seltevo.oss.systems.inventory.resource.server.bean.IpResourceSubscriptionRealDao;
import ru.seltevo.oss.systems.inventory.resource.server.bean.VlanCategoryDao;
import ru.seltevo.oss.systems.inventory.resource.server.bean.VlanResourceDao;
import ru.seltevo.oss.systems.inventory.resource.server.bean.VlanResourceSubscriptionDao;

@WebService(endpointInterface = "ru.seltevo.oss.systems.inventory.resource.common.ResourceService")
public class ResourceServiceImpl extends AbstractService implements ResourceService {
    /**
     * Written to only when an unsubscribe call finds no matching subscription; that case logs a
     * warning and returns instead of failing.
     */
    private static final Logger logger = Logger.getLogger(ResourceServiceImpl.class);

    /**
     * The DAO fields stay null until `init` assigns them.
     */
    private VlanResourceDao vlanResourceDao = null;
    private VlanResourceSubscriptionDao vlanResourceSubscriptionDao = null;
    private IpCategoryDao ipCategoryDao = null;
    private IpResourceDao ipResourceDao = null;
    private IpResourceSubscriptionDao ipResourceSubscriptionDao;
    private IpResourceSubscriptionRealDao ipResourceSubscriptionRealDao;
    private VlanCategoryDao vlanCategoryDao = null;

    @PostConstruct
    void init() {
        vlanResourceDao = new VlanResourceDao(getConnection(), moduleId);
        vlanResourceSubscriptionDao = new VlanResourceSubscriptionDao(getConnection(), moduleId);
        ipResourceDao = new IpResourceDao(getConnection(), moduleId);
        ipResourceSubscriptionDao = new IpResourceSubscriptionDao(getConnection(), moduleId);
        ipResourceSubscriptionRealDao = new IpResourceSubscriptionRealDao(getConnection(), moduleId);
        ipCategoryDao = new IpCategoryDao(getConnection(), moduleId);
        vlanCategoryDao = new VlanCategoryDao(getConnection(), moduleId);
    }

    //------------vlan_category--------------
    @Override
    public VlanCategory vlanCategoryRoot() throws BGException {
        return vlanCategoryDao.root();
    }

    /**
     * The returned id is read from the bean after `update`, so the caller gets whatever id the
     * bean holds once the DAO has finished.
     */
    @Override
    public int vlanCategoryUpdate(VlanCategory category) throws BGException {
        vlanCategoryDao.update(category);
        return category.getId();
    }

    @Override
    public void vlanCategoryDelete(int id) throws BGException {
        // A category that still lists any VLAN resource is refused with a `BGMessageException`, so
        // its ranges must be deleted first.
        List<ru.seltevo.oss.systems.inventory.resource.common.bean.VlanResource> list = vlanResourceDao.list(id);
        if (list.size() > 0)
            throw new BGMessageException(" Вы не можете удалить эту категорию, так как в ней есть диапазоны");

        vlanCategoryDao.delete(id);
    }

    //------------ip_category--------------
    @Override
    public IpCategory ipCategoryRoot() throws BGException {
        return ipCategoryDao.root();
    }

    @Override
    public List<IpCategory> ipCategoryList() throws BGException {
        return ipCategoryDao.list();
    }

    @Override
    public int ipCategoryUpdate(IpCategory category) throws BGException {
        ipCategoryDao.update(category);
        return category.getId();
    }

    @Override
    public void ipCategoryDelete(int id) throws BGException {
        // Deletion is refused while `ipResourceDao.list(id)` returns any resource for the
        // category; this path throws a plain `BGException`.
        List<ru.seltevo.oss.systems.inventory.resource.common.bean.IpResource> list = ipResourceDao.list(id);
        if (list.size() > 0)
            throw new BGException("В удаляемой категории есть ресурсы, удалите вначале их");
        ipCategoryDao.delete(id);
    }

    //------------vlan_resource--------------
    @Override
    public List<VlanResource> vlanResourceList(int categoryId) throws BGException {
        // A zero or negative category id means "no filter" and returns every VLAN resource.
        if (categoryId > 0)
            return vlanResourceDao.list(categoryId);
        else
            return vlanResourceDao.list();
    }

    @Override
    public VlanResource vlanResourceGet(int id) throws BGException {
        return vlanResourceDao.get(id);
    }

    @Override
    public void vlanResourceDelete(int id) throws BGException {
        // No date bounds are passed, so any subscription found for the resource blocks deletion.
        List<VlanResourceSubscription> list = vlanResourceSubscriptionDao.list(id, null, null);
        if (list.size() > 0) {
            throw new BGMessageException("Нельзя удалить этот ресурс, так на него есть подсписчики ");
        }
        vlanResourceDao.delete(id);
    }

    @Override
    public int vlanResourceUpdate(VlanResource vlanResource) throws BGException {
        // проверить на пересечение
        List<VlanResource> list = vlanResourceDao.list(vlanResource.getCategoryId());
        // Two ranges clash unless one lies wholly before the other, on VLAN numbers and on dates;
        // a null date never rules out a clash. Example: existing 100–199 against new 200–299
        // passes because 199 < 200, but new 199–250 clashes because the bounds are inclusive.
        for (VlanResource r : list) {
            // Skips the stored copy of the resource being edited; only a matching id is skipped.
            if (r.getId() == vlanResource.getId()) continue;
            if (r.getVlanFrom() > vlanResource.getVlanTo() || r.getVlanTo() < vlanResource.getVlanFrom()) continue;
            // When the other range starts after the new one ends, the periods are disjoint and the
            // range is ignored; a null on either side leaves the check open.
            if (r.getDateFrom() != null && vlanResource.getDateTo() != null && r.getDateFrom().compareTo(vlanResource.getDateTo()) > 0)
                continue;
            if (r.getDateTo() != null && vlanResource.getDateFrom() != null && r.getDateTo().compareTo(vlanResource.getDateFrom()) < 0)
                continue;
            throw new BGMessageException("Этот диапазон пересекается с другоим диапазоном в данной категории!");
        }

        // Only existing resources (positive id) can have subscribers, so new ones skip this block.
        if (vlanResource.getId() > 0) {
            // запретить менять если есть подписчики
            VlanResource oldRes = vlanResourceDao.get(vlanResource.getId());
            boolean changed = false;
            // The XOR flags a date that became null or stopped being null. The `else` branch
            // compares only when both are set, because XOR false with the old value present means
            // the new one is present too.
            if ((oldRes.getDateFrom() == null) ^ (vlanResource.getDateFrom() == null))
                changed = true;
            else if (oldRes.getDateFrom() != null) {
                if (oldRes.getDateFrom().compareTo(vlanResource.getDateFrom()) != 0)
                    changed = true;
            }
            if ((oldRes.getDateTo() == null) ^ (vlanResource.getDateTo() == null))
                changed = true;
            else if (oldRes.getDateTo() != null) {
                if (oldRes.getDateTo().compareTo(vlanResource.getDateTo()) != 0)
                    changed = true;
            }
            // A change to either VLAN bound also counts as a change.
            if (oldRes.getVlanFrom() != vlanResource.getVlanFrom() || oldRes.getVlanTo() != vlanResource.getVlanTo())
                changed = true;

            // Other fields of the resource can still be saved while subscribers exist; only a
            // change of dates or VLAN bounds needs an empty subscriber list.
            if (changed) {
                List<VlanResourceSubscription> subList = vlanResourceSubscriptionDao.list(vlanResource.getId(), null, null);
                if (subList.size() > 0) {
                    throw new BGMessageException("Нельзя Изменить этот ресурс, так как на него есть подсписчики ");
                }
            }
        }

        vlanResourceDao.update(vlanResource);
        return vlanResource.getId();
    }

    @Override
    public Integer freeVlan(Set<Integer> vlanResourceCategoryIds, Date dateFrom, Date dateTo) throws BGException {
        List<VlanResource> sources = getVlanResources(vlanResourceCategoryIds);
        Integer vlan = null;

        // A module setting `vlan.resource.reverse` above 0 switches the search to `nextReverse`,
        // which is started at `size() - 1` instead of `next` at 0.
        boolean reverse = context.getModuleSetup().getInt("vlan.resource.reverse", 0) > 0;

        // The result comes from the first resource in the list that has a free vlan.
        for (VlanResource resource : sources) {
            // These are the VLANs already taken in this resource during the requested period; they
            // are passed to the set's search as the values in use.
            Set<Integer> subscribed = vlanResourceSubscriptionDao.subscribedVlans(resource.getId(), dateFrom, dateTo);
            RangedIntegerSet intSet = new RangedIntegerSet(new int[]{resource.getVlanFrom(), resource.getVlanTo()});
            if (reverse) {
                vlan = intSet.nextReverse(intSet.size() - 1, subscribed);
            } else {
                vlan = intSet.next(0, subscribed);
            }
            // The order of the DAO list decides which resource supplies the VLAN; later resources
            // are not searched once one yields a value.
            if (vlan != null)
                break;
        }
        // Reached when the category set yields no resources or every resource searched returned
        // null.
        if (vlan == null) {
            throw new BGException("Нет свободных vlan в ресурсе ");
        }

        return vlan;
    }


    /**
     * The device id is ignored; the single category is wrapped in a set and passed to `freeVlan`.
     */
    @Override
    @Deprecated
    public Integer nextFreeVlan(int vlanResourceCategoryId, int deviceId, Date dateFrom, Date dateTo) throws BGException {
        return freeVlan(Collections.singleton(vlanResourceCategoryId), dateFrom, dateTo);
    }

    /**
     * Builds the list by copying the range set for the resource and removing every VLAN subscribed
     * in the period; an unknown resource id throws `BGIllegalArgumentException`.
     */
    @SuppressWarnings("unused")
    private List<Integer> freeVlanList(int vlanResourceId, Date dateFrom, Date dateTo) throws BGException {
        VlanResource resource = vlanResourceDao.get(vlanResourceId);
        if (resource == null)
            throw new BGIllegalArgumentException();
        Set<Integer> subscribed = vlanResourceSubscriptionDao.subscribedVlans(vlanResourceId, dateFrom, dateTo);
        RangedIntegerSet intSet = new RangedIntegerSet(new int[]{resource.getVlanFrom(), resource.getVlanTo()});
        List<Integer> result = new ArrayList<Integer>(intSet);
        result.removeAll(subscribed);
        return result;
    }

    @Override
    public boolean vlanResourceSubscribe(int vlan, int subscriberId, String subscriberTitle,
                                         Date dateFrom, Date dateTo, Set<Integer> vlanResourceCategoryIds, boolean isVlanPersonal) throws BGException {
        VlanResourceSubscription subcripton = new VlanResourceSubscription();

        // The subscriber's existing VLAN subscriptions are deleted before validation. Because of
        // this order, the subscriber's own previous VLAN no longer counts as taken in the personal
        // check below, so re-subscribing to the same VLAN succeeds.
        vlanResourceUnsubscribe(subscriberId);

        List<VlanResource> sources = getVlanResources(vlanResourceCategoryIds);
        int resourceId = -1;

        // Every resource whose bounds contain the VLAN is examined. Example: with A = 100–199
        // listed before B = 150–250, VLAN 160 is checked for clashes in both A and B, and the
        // subscription is recorded against A.
        for (VlanResource resource : sources) {
            if (resource.getVlanFrom() <= vlan && vlan <= resource.getVlanTo()) {
                // Only personal VLANs must be unique; otherwise several subscribers may share a
                // VLAN in the same period.
                if (isVlanPersonal) {
                    List<VlanResourceSubscription> list = vlanResourceSubscriptionDao.list(resource.getId(), dateFrom, dateTo);
                    for (VlanResourceSubscription sub : list) {
                        if (sub.getVlan() == vlan)
                            throw new BGMessageException("Этот vlan уже занят ");
                    }
                }
                if (resourceId == -1)
                    resourceId = resource.getId();

            }
        }
        // No resource in the given categories covers the VLAN number, so there is nothing to
        // attach the subscription to.
        if (resourceId == -1)
            throw new BGException("Не найден подходящий ресурс vlan");

        subcripton.setSubscriberId(subscriberId);
        subcripton.setSubscriberTitle(subscriberTitle);
        subcripton.setVlan(vlan);
        subcripton.setVlanResourseId(resourceId);
        subcripton.setDateFrom(dateFrom);
        subcripton.setDateTo(dateTo);

        // The method returns true after the save; every failure path throws instead.
        vlanResourceSubscriptionDao.update(subcripton);
        return true;
    }

    @Override
    public void vlanResourceUnsubscribe(int subscriberId) throws BGException {
        vlanResourceSubscriptionDao.deleteBySubscriberId(subscriberId);
    }

    /**
     * Unpaged variant of `vlanSubscriptionList`, returning the full list for the resource and
     * period.
     */
    @Override
    public List<VlanResourceSubscription> vlanSubscriptionList1(int vlanResourceId, Date dateFrom, Date dateTo) throws BGException {
        return vlanResourceSubscriptionDao.list(vlanResourceId, dateFrom, dateTo);
    }

    @Override
    public Result<VlanResourceSubscription> vlanSubscriptionList(int vlanResourceId, Date dateFrom, Date dateTo, Page page)
            throws BGException {
        return vlanResourceSubscriptionDao.list(vlanResourceId, dateFrom, dateTo, page);
    }

    @Override
    public Result<IpResourceSubscription> ipSubscriptionList(int ipResourceId, Date dateFrom, Date dateTo, Page page)
            throws BGException {
        return ipResourceSubscriptionDao.list(ipResourceId, dateFrom, dateTo, page);
    }

    /**
     * Protected, so a subclass can supply a different set of VLAN resources to both `freeVlan` and
     * `vlanResourceSubscribe`.
     */
    protected List<VlanResource> getVlanResources(Set<Integer> vlanResourceCategoryIds) throws BGException {
        return vlanResourceDao.list(vlanResourceCategoryIds);
    }

    @Override
    @Deprecated
    @WebMethod(exclude = true)
    public Integer freeVlan(Set<Integer> vlanResourceCategoryIds, int deviceId, Date dateFrom, Date dateTo) throws BGException {
        return freeVlan(vlanResourceCategoryIds, dateFrom, dateTo);
    }

    @Override
    @Deprecated
    @WebMethod(exclude = true)
    public boolean vlanResourceSubscribe(int vlan, int subscriberId, String subscriberTitle, int deviceId, Date dateFrom, Date dateTo,
                                         Set<Integer> vlanResourceCategoryIds, boolean isVlanPersonal) throws BGException {
        return vlanResourceSubscribe(vlan, subscriberId, subscriberTitle, dateFrom, dateTo, vlanResourceCategoryIds, isVlanPersonal);
    }

    @Override
    @Deprecated
    @WebMethod(exclude = true)
    public List<IpResourceRange> freeIpResourceRangeList(int deviceId, int interfaceId, Collection<Integer> ipResourceCategoryIds,
                                                         Collection<Integer> ipResourceIds, Date dateFrom, Date dateTo, int range, int max) throws BGException {
        return freeIpResourceRangeList(ipResourceCategoryIds, ipResourceIds, dateFrom, dateTo, range, max);
    }

    @Override
    @Deprecated
    @WebMethod(exclude = true)
    public List<IpResourceNet> freeIpResourceNetList(int deviceId, int interfaceId, Collection<Integer> ipResourceCategoryIds,
                                                     Collection<Integer> ipResourceIds, Date dateFrom, Date dateTo, int mask, int max) throws BGException {
        return freeIpResourceNetList(ipResourceCategoryIds, ipResourceIds, dateFrom, dateTo, mask, max);
    }

    //------------ip_resource--------------
    @Override
    public List<IpResource> ipResourceList(Collection<Integer> categoryIds) throws BGException {
        // A null or empty collection returns every IP resource. Otherwise the per-category lists
        // are concatenated, so a repeated category id returns its resources twice.
        if (categoryIds != null && categoryIds.size() > 0) {
            List<IpResource> result = new ArrayList<IpResource>();
            for (Integer categoryId : categoryIds)
                result.addAll(ipResourceDao.list(categoryId.intValue()));
            return result;
        } else
            return ipResourceDao.list();
    }

    @Override
    public void ipResourceDelete(int id, boolean skipSubscriptionCheck) throws BGException {
        if (!skipSubscriptionCheck) {
            // A `Page(1, 1)` request is used because only whether any subscription comes back
            // matters here.
            List<IpResourceSubscription> subList = ipResourceSubscriptionDao.list(id, null, null, new Page(1, 1)).getList();
            if (subList.size() > 0) {
                throw new BGMessageException("Нельзя удалить этот ресурс, так как на него есть подсписчики!");
            }
        }
        // `getAndDelete` returns the removed resource, and its category and id are what the
        // modification event carries.
        final IpResource oldIpResource = ipResourceDao.getAndDelete(id);
        context.publishAfterCommit(
                new IpResourceModifiedEvent(moduleId, userId, oldIpResource.getCategoryId(), oldIpResource.getId()));
    }

    @Override
    public int ipResourceUpdate(IpResource ipResource, boolean skipSubscriptionCheck) throws BGException {
        // The single category is wrapped in a set because the overlap query below takes a
        // collection of categories.
        Set<Integer> categoryIds = new HashSet<Integer>();
        categoryIds.add(ipResource.getCategoryId());
        // A range whose start address compares above its end is rejected; equal bounds, a single
        // address, are allowed.
        if (IpAddress.compare(ipResource.getAddressFrom(), ipResource.getAddressTo()) > 0)
            throw new BGMessageException("Неправильный диапазон ip");

        if (TimeUtils.dateBefore(ipResource.getDateTo(), ipResource.getDateFrom())) {
            throw new BGMessageException("Неправильный диапазон дат");
        }

        // проверить на пересечение
        List<IpResource> list = ipResourceDao.list(categoryIds, null, ipResource.getDateFrom(), ipResource.getDateTo(), null);
        // The query already limits candidates to this category and the resource's date period, so
        // only addresses are compared here. Bounds are inclusive: an existing .0–.10 and a new
        // .10–.20 share .10 and are rejected.
        for (IpResource res : list) {
            if (res.getId() == ipResource.getId()) continue;
            if (IpAddress.compare(res.getAddressFrom(), ipResource.getAddressTo()) > 0) continue;
            if (IpAddress.compare(res.getAddressTo(), ipResource.getAddressFrom()) < 0) continue;
            throw new BGMessageException("Сохраняемый ресурс пересекается с другими ресурсами в текущий категории.");
        }

        // `skipSubscriptionCheck` bypasses only the subscriber guard; the address, date and
        // overlap checks above have already run.
        if (ipResource.getId() > 0 && !skipSubscriptionCheck) {
            // запретить менять если есть подписчики
            IpResource oldRes = ipResourceDao.get(ipResource.getId());
            boolean changed = false;
            // Same null-aware date comparison as in `vlanResourceUpdate`: XOR catches a date added
            // or removed, and `compareTo` runs only when both dates are set.
            if ((oldRes.getDateFrom() == null) ^ (ipResource.getDateFrom() == null))
                changed = true;
            else if (oldRes.getDateFrom() != null) {
                if (oldRes.getDateFrom().compareTo(ipResource.getDateFrom()) != 0)
                    changed = true;
            }
            if ((oldRes.getDateTo() == null) ^ (ipResource.getDateTo() == null))
                changed = true;
            else if (oldRes.getDateTo() != null) {
                if (oldRes.getDateTo().compareTo(ipResource.getDateTo()) != 0)
                    changed = true;
            }
            // Moving either address bound counts as a change.
            if (IpAddress.compare(oldRes.getAddressFrom(), ipResource.getAddressFrom()) != 0 ||
                    IpAddress.compare(oldRes.getAddressTo(), ipResource.getAddressTo()) != 0)
                changed = true;

            if (changed) {
                List<IpResourceSubscription> subList = ipResourceSubscriptionDao.list(ipResource.getId(), null, null);
                if (subList.size() > 0) {
                    throw new BGMessageException("Нельзя изменить этот ресурс, так как на него есть подписчики.");
                }
            }
        }

        // The event is built after `update`, so it carries the id the bean holds once saved.
        ipResourceDao.update(ipResource);
        context.publishAfterCommit(
                new IpResourceModifiedEvent(moduleId, userId, ipResource.getCategoryId(), ipResource.getId()));
        return ipResource.getId();
    }

    @Override
    public List<IpResourceNet> freeIpResourceNetList(Collection<Integer> ipResourceCategoryIds, Collection<Integer> ipResourceIds,
                                                     Date dateFrom, Date dateTo, int mask, int max) throws BGException {
        // Resources are scanned in DAO order and each contributes nets into the shared `result`.
        // Each call is given the remaining quota `max - result.size()`. Example: with max 5 and
        // three nets from the first resource, the second is asked for at most two.
        List<IpResourceNet> result = new ArrayList<IpResourceNet>();

        List<IpResource> resourceList = ipResourceDao.list(ipResourceCategoryIds, ipResourceIds, dateFrom, dateTo, false);
        int size = resourceList.size();
        for (int i = 0; i < size; i++) {
            IpResource resource = resourceList.get(i);
            List<IpResourceSubscription> subscriptionList = ipResourceSubscriptionDao.list(resource.getId(), dateFrom, dateTo);
            IpResourceNet.newIpResourceNetList(resource, subscriptionList, mask, max - result.size(), result);
            // Stops as soon as the quota is filled, so later resources are not queried for
            // subscriptions.
            if (result.size() >= max) {
                break;
            }
        }

        return result;
    }

    @Override
    public List<IpResourceRange> freeIpResourceRangeList(Collection<Integer> ipResourceCategoryIds, Collection<Integer> ipResourceIds, Date dateFrom,
                                                         Date dateTo, int range, int max) throws BGException {
        // Works like `freeIpResourceNetList`, but builds ranges sized by `range` instead of nets
        // sized by `mask`, using the same shrinking quota and early stop.
        List<IpResourceRange> result = new ArrayList<IpResourceRange>();

        List<IpResource> resourceList = ipResourceDao.list(ipResourceCategoryIds, ipResourceIds, dateFrom, dateTo, false);
        int size = resourceList.size();
        for (int i = 0; i < size; i++) {
            IpResource resource = resourceList.get(i);
            List<IpResourceSubscription> subscriptionList = ipResourceSubscriptionDao.list(resource.getId(), dateFrom, dateTo);
            IpResourceRange.newIpRangeList(resource, subscriptionList, range, max - result.size(), result);
            if (result.size() >= max) {
                break;
            }
        }

        return result;
    }

    //------------ip_resorse_subscription--------------
    private void ipResourceUnsubscribeReal(int subscriberId, byte[] addressFrom, byte[] addressTo) throws BGException {
        Calendar calendar = new GregorianCalendar();
        TimeUtils.clear_HOUR_MIN_MIL_SEC(calendar);
        Date today = calendar.getTime();
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        Date yesterday = calendar.getTime();

        IpResourceSubscriptionReal oldSubscription = ipResourceSubscriptionRealDao.findFromDate(subscriberId, addressFrom, addressTo, today);
        if (oldSubscription == null) {
            logger.warn("Subcribe was not found for unsuscribing");
            return;
        }

        if (oldSubscription.getDateFrom() != null && TimeUtils.dateBefore(today, oldSubscription.getDateFrom())) {
            ipResourceSubscriptionRealDao.delete(oldSubscription.getId());
            return;
        }

        // Only a record that is open-ended or still running today is cut back to yesterday; one
        // that already ended keeps its end date.
        if (oldSubscription.getDateTo() == null || TimeUtils.dateBeforeOrEq(today, oldSubscription.getDateTo()))
            oldSubscription.setDateTo(yesterday);
        // An end date before the start date means the record would cover no day at all, so it is
        // removed instead of saved.
        if (TimeUtils.dateBefore(oldSubscription.getDateTo(), oldSubscription.getDateFrom())) {
            ipResourceSubscriptionRealDao.delete(oldSubscription.getId());
        } else {
            ipResourceSubscriptionRealDao.update(oldSubscription);
        }
    }

    @Override
    public void ipResourceUnsubscribe(int subscriberId, int ipResourceSubscriptionId, byte[] addressFrom, byte[] addressTo)
            throws BGException {
        IpResourceSubscription oldSubscription;
        // A positive subscription id selects that subscription directly; otherwise the
        // subscriber's current subscription is looked up.
        if (ipResourceSubscriptionId > 0)
            oldSubscription = ipResourceSubscriptionDao.get(ipResourceSubscriptionId);
        else
            oldSubscription = ipResourceSubscriptionDao.findSubscribed(subscriberId);

        if (oldSubscription == null) {
            logger.warn("Subcribe was not found for unsuscribing");
            return;
        }

        ipResourceSubscriptionDao.delete(oldSubscription.getId());
        // The real record is trimmed using the addresses passed by the caller, not the addresses
        // stored on the deleted subscription.
        ipResourceUnsubscribeReal(subscriberId, addressFrom, addressTo);

        // The event is built from the deleted subscription's data, because after the delete only
        // the in-memory copy is left.
        context.publishAfterCommit(
                new IpResourceUnsubscribedEvent(
                        moduleId,
                        -1,
                        subscriberId,
                        oldSubscription.getIpResourseId(),
                        oldSubscription.getId(),
                        oldSubscription.getAddressFrom(),
                        oldSubscription.getAddressTo(),
                        oldSubscription.getDateTo(),
                        false
                )
        );
    }

    /**
     * Creates the "real" record, which never starts before today: a past `dateFrom` is replaced by
     * today's midnight and a future one is kept. A period that ended before today is not saved and
     * yields null. A null end address becomes the start address.
     */
    private IpResourceSubscriptionReal ipResourceSubscribeReal(int subscriberId, String subscriberTitle, byte[] addressFrom, byte[] addressTo,
                                                               Date dateFrom, Date dateTo) throws BGException {
        Calendar calendar = new GregorianCalendar();
        TimeUtils.clear_HOUR_MIN_MIL_SEC(calendar);
        Date today = calendar.getTime();

        IpResourceSubscriptionReal subscription = new IpResourceSubscriptionReal();
        subscription.setSubscriberId(subscriberId);
        subscription.setSubscriberTitle(subscriberTitle);
        subscription.setDateTo(dateTo);
        subscription.setAddressFrom(addressFrom);
        subscription.setAddressTo(addressTo != null ? addressTo : addressFrom);

        // Checked before any start date is set, so an expired period returns without touching the
        // DAO.
        if (TimeUtils.dateBefore(subscription.getDateTo(), today))
            return null;

        if (TimeUtils.dateBefore(today, dateFrom)) {
            subscription.setDateFrom(dateFrom);
        } else {
            subscription.setDateFrom(today);
        }
        ipResourceSubscriptionRealDao.update(subscription);

        return subscription;
    }

    /**
     * Subscribes to an address or address range within the given categories or resource. Dates are
     * widened to whole days: `dateFrom` becomes midnight of its day, and `dateTo` becomes the last
     * millisecond of its day (midnight, plus one day, minus 1 ms, giving 23:59:59.999).
     */
    @Override
    public IpResourceSubscription ipResourceSubscribe(int subscriberId, String subscriberTitle, Collection<Integer> ipResourceCategoryIds,
                                                      int ipResourceId, byte[] addressFrom, byte[] addressTo, Date dateFrom, Date dateTo) throws BGException {
        // A null end address turns the request into a single-address subscription.
        if (addressTo == null)
            addressTo = addressFrom;

        Calendar utilCalendar = new GregorianCalendar();
        if (dateFrom != null) {
            utilCalendar.setTime(dateFrom);
            TimeUtils.clear_HOUR_MIN_MIL_SEC(utilCalendar);
            dateFrom = utilCalendar.getTime();
        }
        if (dateTo != null) {
            utilCalendar.setTime(dateTo);
            TimeUtils.clear_HOUR_MIN_MIL_SEC(utilCalendar);
            utilCalendar.add(Calendar.DAY_OF_MONTH, +1);
            utilCalendar.add(Calendar.MILLISECOND, -1);
            dateTo = utilCalendar.getTime();
        }

        IpResourceSubscription subscription = new IpResourceSubscription();
        subscription.setSubscriberId(subscriberId);
        subscription.setSubscriberTitle(subscriberTitle);
        subscription.setDateFrom(dateFrom);
        subscription.setDateTo(dateTo);
        subscription.setAddressFrom(addressFrom);
        subscription.setAddressTo(addressTo);

        // `findFree` gets the normalized dates and the subscriber id. Its first array element is
        // the resource that can hold the addresses. Any exception it raises is rethrown as a
        // `BGMessageException` carrying the same message.
        Object[] resourceRef;
        try {
            resourceRef = ipResourceSubscriptionDao.findFree(ipResourceCategoryIds, ipResourceId, subscription.getAddressFrom(), subscription.getAddressTo(),
                    subscription.getDateFrom(), subscription.getDateTo(), subscription.getSubscriberId()
            );
        } catch (Exception e) {
            throw new BGMessageException(e.getMessage());
        }
        if (resourceRef == null) {
            throw new BGException("Подходящий ip ресурс не найден");
        }
        IpResource resource = (IpResource) resourceRef[0];
        subscription.setIpResourseId(resource.getId());

        // The subscription id passed to the event below is read from the bean after this save.
        ipResourceSubscriptionDao.update(subscription);

        // The real record receives the day-normalized dates and the already defaulted end address.
        // Its return value is not used, so an expired period simply leaves no real record.
        ipResourceSubscribeReal(subscriberId, subscriberTitle, addressFrom, addressTo, dateFrom, dateTo);

        context.publishAfterCommit(
                new IpResourceSubscribedEvent(
                        moduleId,
                        -1,
                        subscriberId,
                        subscription.getSubscriberTitle(),
                        subscription.getIpResourseId(),
                        subscription.getId(),
                        subscription.getAddressFrom(),
                        subscription.getAddressTo(),
                        subscription.getDateFrom(),
                        subscription.getDateTo(),
                        false
                )
        );

        return subscription;
    }

    /**
     * Null-aware date equality: two nulls are equal, a single null is unequal, and two dates are
     * compared with `TimeUtils.dateEqual`.
     */
    protected boolean dateEqual(Date date1, Date date2) {
        if ((date1 == null && date2 == null) || (date1 != null && date2 != null && TimeUtils.dateEqual(date1, date2)))
            return true;
        else
            return false;
    }

}
