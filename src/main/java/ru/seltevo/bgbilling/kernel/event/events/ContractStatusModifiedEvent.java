package ru.seltevo.bgbilling.kernel.event.events;

import seltevo.billing.server.contract.bean.ContractStatus;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.PoolEvent;
import ru.seltevo.common.SerialUtils;

@XmlRootElement
public class ContractStatusModifiedEvent extends PoolEvent
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractStatusModifiedEvent.class );

	private final ContractStatus oldContractStatus;
	private final ContractStatus newContractStatus;

	@SuppressWarnings( "unused" )
	protected ContractStatusModifiedEvent()
	{
		// Final fields must be assigned in every constructor, so the no-argument one sets both
		// statuses to null.
		oldContractStatus	= null;
		newContractStatus	= null;
	}

	/**
	 * Событие изменения статуса договора
	 * @param p_contractId	идентификатор договора
	 * @param p_userId		идентификатор пользователя
	 * @param p_oldContractStatus	старый статус
	 * @param p_newContractStatus	новый статус
	 */
	public ContractStatusModifiedEvent( int p_contractId, int p_userId, ContractStatus p_oldContractStatus, ContractStatus p_newContractStatus )
	{
		// The contract id comes from p_contractId, not from either status. Nothing here makes them
		// refer to the same contract.
		super( 0, p_contractId, p_userId );

		this.oldContractStatus	= p_oldContractStatus;
		this.newContractStatus	= p_newContractStatus;
	}

	/**
	 * Взять старый статус
	 */
	public ContractStatus getOldContractStatus()
	{
		return oldContractStatus;
	}

	/**
	 * Взять новый статус
	 */
	public ContractStatus getNewContractStatus()
	{
		return newContractStatus;
	}
}
