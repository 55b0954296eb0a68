/*
 * Asks listeners which subscription types are available for a contract on a date. The inputs are
 * final: the date, the contract, the tariff ids, the contract's current subscriptions and the
 * onlyAvailable flag. The type list starts with the value passed in, and a handler can replace it
 * through setSubscriptionTypeList.
 */
package ru.seltevo.oss.systems.inventory.subscription.common.event;

import seltevo.billing.server.contract.bean.Contract;

import java.util.Date;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.event.LocalEvent;
import ru.seltevo.oss.systems.inventory.subscription.common.bean.Subscription;
import ru.seltevo.oss.systems.inventory.subscription.common.bean.SubscriptionType;

public class SubscriptionTypeListAvailableEvent
	extends LocalEvent
{
	private final Date date;
	private final Contract contract;
	private final Set<Integer> tariffIds;
	private final List<Subscription> currentSubscriptionList;
	private final boolean onlyAvailable;
	/**
	 * The only mutable field. getTariffOptionList returns it, so the setter and that getter use
	 * different names for the same list.
	 */
	private List<SubscriptionType> subscriptionTypeList;

	public SubscriptionTypeListAvailableEvent(int contractId, int userId, Date date, Contract contract, Set<Integer> tariffIds, List<Subscription> currentSubscriptionList, boolean onlyAvailable,
		List<SubscriptionType> subscriptionTypeList)
	{
		super(0, contractId, userId);

		this.date = date;
		this.contract = contract;
		this.tariffIds = tariffIds;
		this.currentSubscriptionList = currentSubscriptionList;
		this.onlyAvailable = onlyAvailable;
		this.subscriptionTypeList = subscriptionTypeList;
	}

	public Date getDate()
	{
		return date;
	}

	public Contract getContract()
	{
		return contract;
	}

	public Set<Integer> getTariffIds()
	{
		return tariffIds;
	}

	public List<Subscription> getCurrentSubscriptionList()
	{
		return currentSubscriptionList;
	}

	public boolean isOnlyAvailable()
	{
		return onlyAvailable;
	}

	public List<SubscriptionType> getTariffOptionList()
	{
		return subscriptionTypeList;
	}
	
	public void setSubscriptionTypeList(List<SubscriptionType> subscriptionTypeList)
	{
		this.subscriptionTypeList = subscriptionTypeList;
	}
}
