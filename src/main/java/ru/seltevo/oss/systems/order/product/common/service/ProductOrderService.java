package ru.seltevo.oss.systems.order.product.common.service;

import java.util.Date;
import java.util.List;

import javax.jws.WebParam;
import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.oss.systems.inventory.product.common.bean.Product;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductOffering;

/**
 * Each method is published as a web-service operation. The WebParam names, not the Java parameter
 * names, are what callers send, so renaming a WebParam breaks existing clients.
 */
@WebService
public interface ProductOrderService {

	/**
	 * Получение списка доступных вариантов подключения услуги
	 * 
	 * @param contractId идентификатор договора
	 * @param accountId идентификатор лицевого счёта или 0
	 * @param productSpecId идентификатор услуги
	 * @param time дата выполнения операци
	 * 
	 * @return список вариантов подключения услуги
	 * @throws BGException
	 * @see ProductOffering
	 */
	List<ProductOffering> productOfferingList(@WebParam(name = "moduleId") Integer moduleId, @WebParam(name = "contractId") int contractId, @WebParam(name = "accountId") int accountId, @WebParam(name = "productSpecId") int productSpecId, @WebParam(name = "time") Date time, @WebParam(name = "availableOnly") boolean availableOnly, @WebParam(name = "customer") boolean customer) throws BGException;
	
	/**
	 * Получение списка доступных вариантов для оформления
	 * 
	 * @param tariffId ид тарифного плана
	 * @throws BGException
	 */
	List<ProductOffering> productTariffOfferingList(@WebParam(name = "moduleId") Integer moduleId, @WebParam(name = "tariffId") int tariffId, @WebParam(name = "time") Date time, @WebParam(name = "availableOnly") boolean availableOnly) throws BGException;
	
	/**
	 * Подключение услуги
	 * 
	 * @see ProductOffering
	 * @param params параметры подключения услуги
	 * @param sync обработка в рамках sync обмена
	 * @return идентификатор подключённой услуги
	 * @throws BGException
	 */
	int productActivate(@WebParam(name = "product") Product params, @WebParam(name = "customer") boolean customer, @WebParam(name = "sync") boolean sync) throws BGException;

	/**
	 * Отключение услуги
	 * 
	 * @param contractId {@link seltevo.billing.server.contract.bean.Contract}
	 * @param productId идентификатор подключённой услуги
	 * @param time время отключения услуги
	 * @param sync обработка в рамках sync обмена
	 * @throws BGException
	 */
	void productDeactivate(@WebParam(name = "contractId") int contractId, @WebParam(name = "productId") int productId, @WebParam(name = "time") Date time, @WebParam(name = "customer") boolean customer, @WebParam(name = "sync") boolean sync) throws BGException;

	/**
	 * Повторное включение деактивированной услуги
	 * 
	 * @param contractId {@link seltevo.billing.server.contract.bean.Contract}
	 * @param productId идентификатор подключённой услуги
	 * @param sync обработка в рамках sync обмена
	 */
	void productReactivate(@WebParam(name = "contractId") int contractId, @WebParam(name = "productId") int productId, @WebParam(name = "sync") boolean sync) throws BGException;

	/**
	 * Получение варианта подключения услуги
	 *
	 * @param moduleId модуль
	 * @param contractId договор
	 * @param accountId лицевой счёт
	 * @param productSpecId услуга
	 * @param activationModeId вариант услуги
	 * @return {@link ProductOffering}
	 * @throws BGException
	 */
	ProductOffering productOfferingGet(@WebParam(name = "moduleId") Integer moduleId, @WebParam(name = "contractId") int contractId, @WebParam(name = "accountId") int accountId, @WebParam(name = "productSpecId") int productSpecId, @WebParam(name = "activationModeId") int activationModeId, @WebParam(name = "time") Date time, @WebParam(name = "availableOnly") boolean availableOnly, @WebParam(name = "customer") boolean customer) throws BGException;

}
