package ru.seltevo.oss.systems.inventory.resource.common;

import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.jws.WebParam;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.systems.inventory.resource.common.bean.Device;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceGroup;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceType;

/**
 * Generic over the concrete device and device type beans, so each implementation fixes the types
 * its methods return and accept.
 */
public interface DeviceService<D extends Device, T extends DeviceType> {

	DeviceGroup deviceGroupGet(int id) throws BGException;
	DeviceGroup deviceGroupRoot() throws BGException;
	/**
	 * Returns an int, presumably the stored group id; callers should not assume more than that
	 * from this interface.
	 */
	int deviceGroupUpdate(DeviceGroup group) throws BGException;
	void deviceGroupDelete(int id) throws BGException;

	T deviceTypeGet(int id) throws BGException;
	List<T> deviceTypeList() throws BGException;
	int deviceTypeUpdate(T type) throws BGException;
	void deviceTypeDelete(int id) throws BGException;

	/**
	 * Получение корневого устройства с наложением фильтров на внутренние связи
	 * Исходя из даты, состояния устройства и типа родителей устройств
	 * @param identifier группа подключения, логин или аккаунтинг уид
	 */
	D deviceRoot(
		@WebParam(name = "identifier") String identifier,
		@WebParam(name = "host") String host,
		@WebParam(name = "deviceTypeIds") Set<Integer> deviceTypeIds,
		@WebParam(name = "deviceGroupIds") Set<Integer> deviceGroupIds,
		@WebParam(name = "dateFrom") Date dateFrom,
		@WebParam(name = "dateTo") Date dateTo,
		@WebParam(name = "intersectDateFrom") Date intersectDateFrom,
		@WebParam(name = "intersectDateTo") Date intersectDateTo,
		@WebParam(name = "entityFilter") List<FilterEntityAttr> entityFilter,
		@WebParam(name = "loadDeviceGroupLink") boolean loadDeviceGroupLink
	) throws BGException;
	D deviceGet(int id) throws BGException;
	int deviceUpdate(D device) throws BGException;
	/**
	 * Takes a whole set of device ids, so several devices are moved under newParentId at once.
	 */
	void deviceMove(int newParentId, Set<Integer> children) throws BGException;
	void deviceDelete(int id) throws BGException;
	List<D> deviceList(int deviceTypeId) throws BGException;

	String deviceConfigPreview(@WebParam(name = "id") int id) throws BGException;
}
