package ru.seltevo.bgbilling.plugins.bonus.common.service;

import java.math.BigDecimal;
import java.util.Date;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Сервис плагина "Бонусы" (сам плагин в поставку не входит: пока он не подключён,
 * BGPluginManagerServer.getPlugin("ru.seltevo.bgbilling.plugins.bonus") даёт null и сервис не запрашивается).
 */
@WebService
public interface BonusService
{
	/**
	 * Подключён ли плагин к договору.
	 */
	@WebMethod
	public boolean pluginInclude( @WebParam(name = "contractId") int contractId )
		throws BGException;

	/**
	 * Бонусный баланс договора на дату.
	 */
	@WebMethod
	public BigDecimal balance( @WebParam(name = "contractId") int contractId, @WebParam(name = "date") Date date )
		throws BGException;

	/**
	 * Процент суммы начисления данного типа, который можно оплатить бонусами.
	 */
	@WebMethod
	public int percentOfBonus( @WebParam(name = "chargeTypeId") int chargeTypeId )
		throws BGException;

	/**
	 * Наибольшая сумма бонусов, которой можно оплатить начисление.
	 */
	@WebMethod
	public BigDecimal bonusSummaMaxAdvanced( @WebParam(name = "contractId") int contractId, @WebParam(name = "chargeTypeId") int chargeTypeId,
		@WebParam(name = "summa") BigDecimal summa, @WebParam(name = "checkBalance") boolean checkBalance, @WebParam(name = "maxSumma") BigDecimal maxSumma )
		throws BGException;
}
