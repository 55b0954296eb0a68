/*
 * SOAP web service contract for listing, reading, updating and deleting a device's interfaces
 * (ports), and for binding subscribers to them over date ranges with a paged subscription history;
 * most port calls address a port by device id plus port number.
 */
package ru.seltevo.oss.systems.inventory.resource.common;

import java.util.Date;
import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Result;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceInterface;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DevicePortSubscription;

@WebService
@XmlSeeAlso({DevicePortSubscription.class})
public interface DeviceInterfaceService {
	// Excluded from the published endpoint, so only the two-argument overload is exposed as
	// devicePortList; Java callers can still use this one.
	@Deprecated
	@WebMethod(exclude=true)
	List<DeviceInterface> devicePortList(@WebParam(name = "deviceId") int deviceId) throws BGException;

	/**
	 * Список интерфейсов устройства по заданным параметрам
	 * @param subscriber Свободный, или занятый подключением абонента
	 */
	List<DeviceInterface> devicePortList(@WebParam(name="deviceId") int deviceId, @WebParam(name="subscriber") boolean subscriber) throws BGException;

	DeviceInterface devicePort(@WebParam(name = "deviceId") int deviceId, @WebParam(name = "port") int port) throws BGException;
	void devicePortUpdate(@WebParam(name = "port") DeviceInterface port) throws BGException;
	void devicePortDelete(@WebParam(name = "deviceId") int deviceId, @WebParam(name = "port") int port) throws BGException;

	boolean devicePortSubscribe(@WebParam(name = "subscriberId") int subscriberId, @WebParam(name = "subscriberTitle") String subscriberTitle, @WebParam(name = "deviceId") int deviceId, @WebParam(name = "port") int port, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo, @WebParam(name = "isInterfacePersonal") boolean isInterfacePersonal) throws BGException;
	// Takes only a subscriber id, with no device, port or dates; its SOAP parameter name is
	// spelled subsciberId, unlike the subscriberId of devicePortSubscribe.
	void devicePortUnsubscribe(@WebParam(name = "subsciberId") int subscriberId) throws BGException;

	// Unlike the list calls, returns a Result and takes a Page, so the history of one port is
	// fetched page by page within the date bounds.
	Result<DevicePortSubscription> devicePortSubscriptionList(@WebParam(name = "deviceId") int deviceId, @WebParam(name = "port") int port, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo, @WebParam(name = "page") Page page) throws BGException;

	Integer nextFreeInterface(@WebParam(name = "deviceId") int deviceId, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo) throws BGException;

	/**
	 * Get list of free device interfaces
	 */
	List<DeviceInterface> deviceInterfaceListFree(@WebParam(name = "deviceId") int deviceId, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo, @WebParam(name = "interfaceTitle") String interfaceTitle) throws BGException;
}
