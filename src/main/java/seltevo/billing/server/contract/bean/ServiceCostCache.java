/*
 * Sums non-zero service costs per CostSum key and totals them per contract on request.
 */
package seltevo.billing.server.contract.bean;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.common.Utils;

public class ServiceCostCache {

    /**
     * With a load factor of 100, the table grows only once it holds about 100 entries per bucket.
     */
    private HashMap<String, CostSum> amounts = new HashMap<String, CostSum>(200, 100);

    public synchronized void addAmount(CostSum value) {

        // The first non-zero value is stored itself, so later additions modify that same object.
        if (BigDecimal.ZERO.compareTo(value.cost) != 0) {

            String key = value.getKey();
            CostSum am = amounts.get(key);
            if (am == null) {
                am = value;
                amounts.put(key, am);
            } else {
                am.cost = am.cost.add(value.cost);
            }
        }
    }

    public Map<Integer, BigDecimal> getContractAccounts() {

        final Map<Integer, BigDecimal> result = new HashMap<Integer, BigDecimal>();
        for (CostSum cs : amounts.values()) {
            BigDecimal currentAccount = Utils.maskNull(result.get(cs.cid));
            // Each entry is rounded before it is added, so a contract's total is a sum of rounded
            // costs.
            currentAccount = currentAccount.add(Utils.roundBigDecimalSumm(cs.cost));
            result.put(cs.cid, currentAccount);
        }
        return result;
    }

    public CostSum getAmount(int cid, int sid) {

        // The zero-cost probe only builds the key; the result is null if nothing was added for
        // this pair.
        CostSum value = new CostSum(cid, sid, BigDecimal.ZERO);
        return amounts.get(value.getKey());
    }

    public Collection<CostSum> getAmounts() {

        return amounts.values();
    }
}
