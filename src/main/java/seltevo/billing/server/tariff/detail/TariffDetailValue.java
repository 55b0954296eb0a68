/*
 * Accrual total for one contract, accrual type and service. It inherits key equality, so it can be
 * stored in the map as its own key. Its mutable cost and amount are summed in place.
 */
package seltevo.billing.server.tariff.detail;

public class TariffDetailValue extends TariffDetailKey
{
	/**
	 * Начисленная стоимость
	 */
	public double cost;
	/**
	 * Начисленное количество
	 */
	public long amount;
	/**
	 * false - для типа начислений, учитываемого без дельтирования услуги.
	 */
	public final boolean notRangeAll;

	/**
	 * Starts with zero cost and amount and marked delta-counted; callers add to the totals
	 * afterwards.
	 */
	public TariffDetailValue(final int cid, final int typeId, final int serviceId)
	{
		super(cid, typeId, serviceId);
		this.notRangeAll = true;
	}

	public TariffDetailValue(final int cid, final int typeId, final int serviceId, final long amount, final double cost)
	{
		super(cid, typeId, serviceId);
		this.amount = amount;
		this.cost = cost;
		this.notRangeAll = true;
	}

	/**
	 * The only constructor that can mark a value as take-all, by passing notRangeAll false.
	 */
	public TariffDetailValue(final int cid, final int typeId, final int serviceId, final long amount, final double cost, final boolean notRangeAll)
	{
		super(cid, typeId, serviceId);
		this.amount = amount;
		this.cost = cost;
		this.notRangeAll = notRangeAll;
	}
}
