/*
 * Caps how much service amount each contract may take, and lets requests reach child nodes only
 * while that cap is not used up. init reads the base limit from node data via getServiceAmount.
 * processRequest scales the limit per request by a part parameter picked by mode. On the init
 * action it adds to the contract's running sum, on reset it clears that sum, and on any other
 * action it forwards to children only while the sum is below the limit. A limit of zero means
 * unlimited. The per-contract sums persist across requests, and lastCid/lastContractAmount cache
 * the most recently used contract's sum to skip map lookups.
 */
package seltevo.billing.server.tariff;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.common.Utils;

public class ServiceUpLimitTariffTreeNode extends DefaultTariffTreeNode
{
	private static final boolean debug = false;

	/**
	 * Starts at -1 so the first call always reads the map instead of the cache.
	 */
	private int lastCid = -1; //чтоб исключить лишний вызов contractAmounts.get который на больших значениях 
	// начинает отъедать много времени
	private long lastContractAmount = 0;

	/**
	 * Picks the request parameter that scales topAmount: 1 reads "part", 2 "part_tariff", 3
	 * "part_tariff_suspended". Any other value, including the default 0, leaves the limit
	 * unscaled.
	 */
	private int mode; //0-полный, 1- процент от услуги, 2- процент от тарифа, 3- процент от тарифа по приостановке

	/**
	 * Base limit; stays 0, meaning unlimited, when type or col is missing or negative.
	 */
	private long topAmount = 0;

	/**
	 * Running sum per contract id, kept until a reset action for that cid removes it.
	 */
	private Map<Integer, Long> contractAmounts =
		Collections.synchronizedMap(new HashMap<Integer, Long>(100, 20));

	public void init(String dataStr, int deep, int nodeID)
	{
		super.init(dataStr, deep, nodeID);

		Map<String, String> data = getDataInHash();

		int type = Utils.parseInt(data.get("type"), -1);
		long col = Utils.parseLong(data.get("col"), -1);

		mode = Utils.parseInt(data.get("mode"), 0);

		// Missing keys parse to -1, which fails this check and keeps the limit at zero.
		if(type >= 0 && col >= 0)
		{
			topAmount = getServiceAmount(type, col);
		}
	}

	public void processRequest(TariffRequest request)
	{
		String action = (String)request.getRequestParam("action");
		Integer cid = (Integer)request.getRequestParam("cid");
		Long amount = (Long)request.getRequestParam("amount");
		Float part = null;

		if(action != null && cid != null)
		{
			// Local copy so scaling affects only this request and never the stored base limit; for
			// example a base of 1000 with part 0.5 gives 500, and the cast drops any fraction.
			long topAmount = this.topAmount;

			if(mode == 1)
			{
				part = (Float)request.getRequestParam("part");
				if(part != null)
					topAmount = (long)(topAmount * part.floatValue());
			}
			else
			{

				if(mode == 2)			
				{
					part = (Float)request.getRequestParam("part_tariff");
					if(part != null)
						topAmount = (long)(topAmount * part.floatValue());
				}
				else
					if(mode == 3)
					{
						part = (Float)request.getRequestParam("part_tariff_suspended");
						if(part != null)
							topAmount = (long)(topAmount * part.floatValue());
					}
			}


			if(action.equals(TariffConstants.ACTION_INIT))
			{
				// A missing or non-positive amount adds nothing and, unlike reset, does not reach
				// the children.
				if(amount == null || amount.longValue() <= 0)
					return;

				boolean cidNew = cid.intValue() != lastCid;
				// A repeated cid uses the cached sum; a new cid reads the map, where an absent
				// entry counts as zero.
				Long contractAmount = cidNew ? contractAmounts.get(cid) : new Long(lastContractAmount);

				if(contractAmount == null)
					contractAmount = new Long(0);

				// Takes only what is left under the limit: with limit 100, sum 80 and amount 50,
				// the rest is 20 <= 50, so 20 is taken and the sum becomes 100; a later call takes
				// 0. With limit 0 the whole amount is always taken.
				long amountRest = topAmount - contractAmount.longValue();
				long takedAmount = amountRest <= amount.longValue() && topAmount != 0 ? amountRest
					: amount.longValue();

				contractAmount = new Long(contractAmount.longValue() + takedAmount);

				contractAmounts.put(cid, contractAmount);

				// The cache is refreshed after the map write so the next call for the same cid
				// sees the new sum.
				lastCid = cid.intValue();
				lastContractAmount = contractAmount.longValue();
			}
			else
				if(action.equals(TariffConstants.ACTION_RESET))
				{
					// Reset drops only this contract's sum; the cached sum is cleared too when it
					// belongs to the same cid, so a following call reads zero.
					contractAmounts.remove(cid);
					if(cid.intValue() == lastCid)
						lastContractAmount = 0;
					processForChilds(request);
				}
				else
				{
					// Any other action, such as calculate, reaches the children only while the
					// contract is under its limit and no child has accepted the request yet.
					if(enableNodeForContract(cid, topAmount))
					{
						//Если не обработан тариф в дочерях
						if(!request.wasAccepted()) //то обрабатываем дочерей
						{
							processForChilds(request);
						}
					}
				}
		}
		else
		{
			// Reached when action or cid is missing; nothing is processed.
			request.addError("Params error! ServiceUpLimitTariffTreeNode::processRequest()");
		}
	}

	/**
	 * Returns false once the contract's sum has reached topAmount, and also moves the
	 * last-contract cache to this cid; an absent contract is cached as 0.
	 */
	private boolean enableNodeForContract(Integer cid, long topAmount)
	{
		boolean result = true;

		// если ноль лимит вообще не ограничен, поэтому просто проходим возвращаем true
		if(topAmount != 0)
		{
			boolean cidNew = cid.intValue() != lastCid;
			Long contractAmount = cidNew ? contractAmounts.get(cid) : new Long(lastContractAmount);

			if(contractAmount != null && contractAmount.longValue() >= topAmount)
				result = false;

			lastCid = cid.intValue();
			lastContractAmount = contractAmount != null ? contractAmount.longValue() : 0;
		}

		return result;
	}
}
