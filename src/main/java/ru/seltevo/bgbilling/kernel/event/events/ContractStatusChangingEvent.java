package ru.seltevo.bgbilling.kernel.event.events;

import seltevo.billing.server.contract.bean.ContractStatus;

import ru.seltevo.bgbilling.kernel.event.LocalEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Событие изменения параметров статуса договора
 */
public class ContractStatusChangingEvent extends LocalEvent
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractStatusChangingEvent.class );

	/**
	 * Статус договора; после изменения
	 */
	private ContractStatus status;
	/**
	 * Статус договора с первоначальным набором данных
	 */
	private ContractStatus originalStatus;

	/**
	 * Событие изменения параметров статуса договора по идентификатору пользователя
	 * @param p_userId	идентификатор пользователя
	 * @param p_status	статус договора; новый
	 * @param p_originalStatus	 статус договора первоначальный
	 */
	public ContractStatusChangingEvent( int p_userId, ContractStatus p_status, ContractStatus p_originalStatus )
	{
		// The contract id is read from p_status, so a null new status throws NullPointerException.
		// p_originalStatus is stored unchecked and may be null.
		super( 0, p_status.getContractId(), p_userId );

		this.status			= p_status;
		this.originalStatus	= p_originalStatus;
	}

	/**
	 * Взять статус
	 */
	public ContractStatus getStatus()
	{
		return status;
	}

	/**
	 * Проверка является ли изменение статуса из веб
	 */
	@Deprecated
	public boolean isWeb()
	{
		// True only for user id -1. Every other id, including 0, gives false.
		if( getUserId() == -1 )
			return true;

		return false;
	}

	/**
	 * Взять статус договора с первоначальным набором данных
	 */
	public ContractStatus getOriginalStatus()
	{
		return originalStatus;
	}

	@Deprecated
	@Override
	public int getTypeId()
	{
		// Fixed value, the same for every instance.
		return 18;
	}
}
