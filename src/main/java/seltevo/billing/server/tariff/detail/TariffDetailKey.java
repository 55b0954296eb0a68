/*
 * Immutable composite key of contract number, accrual type and service id, used to look up accrual
 * totals in a map; TariffDetailValue extends it, so one object can serve as both key and value.
 */
package seltevo.billing.server.tariff.detail;

public class TariffDetailKey
{
	/**
	 * Номер договора.
	 */
	public final int cid;
	/**
	 * Тип начислений.
	 */
	public final int typeId;
	/**
	 * Идентификатор услуги.
	 */
	public final int serviceId;

	public TariffDetailKey(final int cid, final int typeId, final int serviceId)
	{
		this.cid = cid;
		this.typeId = typeId;
		this.serviceId = serviceId;
	}

	@Override
	public final int hashCode()
	{
		// Standard 31-based combination of the three fields; for example cid 1, typeId 2,
		// serviceId 3 gives 32, then 994, then 30817.
		int result = 31 + cid;
		result = 31 * result + typeId;
		result = 31 * result + serviceId;
		return result;
	}

	@Override
	public final boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		// Only the three key fields are compared, so a value object matches a plain key with equal
		// fields whatever its cost or amount.
		TariffDetailKey other = (TariffDetailKey)obj;
		if (cid == other.cid &&
			typeId == other.typeId &&
			serviceId == other.serviceId)
		{
			return true;
		}
		return false;
	}
}
