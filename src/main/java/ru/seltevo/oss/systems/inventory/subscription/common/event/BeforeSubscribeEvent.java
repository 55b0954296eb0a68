/*
 * Carries a pending subscription change to listeners before it is applied. The contract, the
 * subscription type and the mode are fixed at construction. The activate flag, the message and the
 * contract subscription stay writable, so handlers can alter the change and attach an explanation.
 */
package ru.seltevo.oss.systems.inventory.subscription.common.event;

import seltevo.billing.server.contract.bean.Contract;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.event.LocalEvent;
import ru.seltevo.oss.systems.inventory.subscription.common.bean.Subscription;
import ru.seltevo.oss.systems.inventory.subscription.common.bean.SubscriptionMode;
import ru.seltevo.oss.systems.inventory.subscription.common.bean.SubscriptionType;

@XmlRootElement
public class BeforeSubscribeEvent
	extends LocalEvent
{
	private final Contract contract;
	private final SubscriptionType tariffOption;
	private final SubscriptionMode activateMode;
	/**
	 * Not final, so a handler may replace the subscription record through setContractTariffOption.
	 */
	private Subscription contractTariffOption;
	/**
	 * Starts with the value passed to the constructor; a handler can flip it through setActivate.
	 */
	private boolean activate;
	/**
	 * Null until a handler sets it.
	 */
	private String message;
	
	public BeforeSubscribeEvent(int contractId, int userId, Contract contract, SubscriptionType tariffOption, SubscriptionMode activateMode,
		Charge charge, Subscription contractOption, boolean activate)
	{
		super(0, contractId, userId);

		this.contract = contract;
		this.tariffOption = tariffOption;
		this.activateMode = activateMode;
		this.contractTariffOption = contractOption;
		this.activate = activate;
	}

	public SubscriptionType getTariffOption()
	{
		return tariffOption;
	}

	public SubscriptionMode getActivateMode()
	{
		return activateMode;
	}

	public boolean isActivate()
	{
		return activate;
	}

	public void setActivate(boolean activate)
	{
		this.activate = activate;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public Subscription getContractTariffOption()
	{
		return contractTariffOption;
	}

	public void setContractTariffOption(Subscription contractOption)
	{
		this.contractTariffOption = contractOption;
	}

	public Contract getContract() {
		return contract;
	}
}
