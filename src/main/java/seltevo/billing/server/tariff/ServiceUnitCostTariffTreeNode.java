/*
 * Answers every request with a fixed "cost" per "col" units, sent as "divisor", and accepts it,
 * whatever the action. A missing or unparsable value, or a divisor of 0 or less, leaves the node
 * silent.
 */
package seltevo.billing.server.tariff;

import java.util.Map;

public class ServiceUnitCostTariffTreeNode
    extends DefaultTariffTreeNode
{
    private Float cost;
    private Long divisor;

    @Override
    public void init(String dataStr, int deep, int nodeID)
    {
        super.init(dataStr, deep, nodeID);

        Map<String, String> data = getDataInHash();
        String cost = data.get("cost");
        String col = data.get("col");
        if (cost != null && col != null)
        {
            try
            {
                this.cost = new Float(cost);
                divisor = new Long(col);
            }
            catch (Exception e)
            {
            }
        }
    }

    @Override
    public void processRequest(TariffRequest request)
    {
        if (cost != null && divisor != null && divisor > 0)
        {
            request.setResponseParam("divisor", divisor);
            request.setResponseParam("cost", cost);
            request.setAccepted();
        }
    }

}
