package ru.seltevo.bgbilling.kernel.event.events;

import seltevo.billing.server.contract.bean.ContractTariff;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.ErrorReturnableEvent;
import ru.seltevo.bgbilling.kernel.event.LocalEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Событие отмены абонентом заказанной смены тарифа (web ChangeTariff, command=cancel).
 * Обработчик может сам откатить смену (setProcessed(true)), вернуть сообщение или ошибку;
 * если событие не обработано, действие само возвращает предыдущий тариф.
 */
@XmlRootElement
public class CancelTariffEvent
	extends LocalEvent
	implements ErrorReturnableEvent
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( CancelTariffEvent.class );

	/** Обработалось ли событие. */
	private boolean processed;

	/** Сообщение обработчика. */
	private String message;

	/** Сообщение об ошибке обработки. */
	private String error;

	/** Отменяемый (заказанный) тариф договора. */
	private ContractTariff contractTariff;

	/** Тариф, который был до заказанной смены. */
	private ContractTariff previousContractTariff;

	/**
	 * No-argument constructor for XML binding. Tariffs stay null and processed stays false.
	 */
	protected CancelTariffEvent()
	{
	}

	public CancelTariffEvent( int userId, int cid, ContractTariff contractTariff, ContractTariff previousContractTariff )
	{
		// The superclass takes (module, contract, user), so the first two arguments here arrive in
		// a different order. Module 0 binds the event to no module.
		super( 0, cid, userId );
		this.contractTariff = contractTariff;
		this.previousContractTariff = previousContractTariff;
	}

	public ContractTariff getContractTariff()
	{
		return contractTariff;
	}

	public ContractTariff getPreviousContractTariff()
	{
		return previousContractTariff;
	}

	/**
	 * False by default. If no handler sets it, the cancelling action restores the previous tariff
	 * itself.
	 */
	public boolean isProcessed()
	{
		return processed;
	}

	public void setProcessed( boolean processed )
	{
		this.processed = processed;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage( String message )
	{
		this.message = message;
	}

	/**
	 * Reported through ErrorReturnableEvent. Null until a handler calls setError.
	 */
	@Override
	public String getError()
	{
		return error;
	}

	public void setError( String error )
	{
		this.error = error;
	}
}
