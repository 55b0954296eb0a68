package ru.seltevo.bgbilling.kernel.event.events;

import seltevo.billing.server.contract.bean.ContractStatus;

import ru.seltevo.bgbilling.kernel.event.LocalEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Событие логики установки статуса договора
 */
public class ContractSetStatusLogicEvent extends LocalEvent
{
	/**
	 * Computed from the class itself rather than written as a fixed number.
	 */
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractSetStatusLogicEvent.class );

	/**
	 * Обработано ли данное событие
	 */
	private boolean isProcessed = false;

	/**
	 * Статус договора; текущий
	 */
	private ContractStatus status1;
	/**
	 * Статус договора; новый
	 */
	private ContractStatus status2;
	/**
	 * Статус договора с первоначальным набором данных
	 */
	private ContractStatus originalStatus;

	/**
	 * Создание события <b>ContractSetStatusLogicEvent</b>
	 * @param p_userId			идентификатор пользователя
	 * @param p_status1			статус договора текущий
	 * @param p_status2			статус договора изменненный
	 * @param p_originalStatus	первоначальный статус
	 */
	public ContractSetStatusLogicEvent( int p_userId, ContractStatus p_status1, ContractStatus p_status2, ContractStatus p_originalStatus )
	{
		// The contract id is read from p_status1, so a null current status throws
		// NullPointerException here. p_status2 and p_originalStatus are stored without any check.
		super( 0, p_status1.getContractId(), p_userId );

		status1			= p_status1;
		status2			= p_status2;
		originalStatus	= p_originalStatus;
	}

	/**
	 * Установить признак обработки события
	 * @param p_isProcessed	метка признака отработки
	 */
	public void setProcessed( boolean p_isProcessed )
	{
		// Only this setter changes the flag, which starts as false.
		isProcessed = p_isProcessed;
	}

	/**
	 *  Взять текущий статус договора
	 */
	public ContractStatus getStatus1()
	{
		return status1;
	}

	/**
	 *  Взять новый статус договора
	 */
	public ContractStatus getStatus2()
	{
		return status2;
	}

	/**
	 *  Обработано ли событие
	 */
	public boolean isProcessed()
	{
		return isProcessed;
	}

	/**
	 * Взять статус договора  с первоначальным набором данных
	 */
	public ContractStatus getOriginalStatus()
	{
		return originalStatus;
	}

	@Override
	@Deprecated
	public int getTypeId()
	{
		// Fixed value, the same for every instance whatever statuses it carries.
		return 45;
	}
}
