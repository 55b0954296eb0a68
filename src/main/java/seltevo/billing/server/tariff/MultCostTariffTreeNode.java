/*
 * Multiplies the cost already in the response by the value setting, with 1 passed as the parse
 * fallback. It never calls its children.
 */
package seltevo.billing.server.tariff;

import java.util.Map;

import ru.seltevo.common.Utils;

/**
 * узел домножения полученной стоимости на число
 */
public class MultCostTariffTreeNode extends DefaultTariffTreeNode
{
    private float multiplier = 0;
    public void init( String data, int deep, int nodeId )
    {
        super.init( data, deep, nodeId );
        Map<String, String> dataHash = getDataInHash();
        multiplier = Utils.parseFloat( dataHash.get( "value" ), 1 );
    }

    public void processRequest( TariffRequest request )
    {
        // min_cost takes priority. When min_cost is present, cost is left as it is, and a cost
        // that is neither a Float nor a Double is also left unchanged.
        Float minCost = ((Float)request.getResponseParam("min_cost"));
        Object cost = request.getResponseParam("cost");
        if (minCost != null)
        {
            // For example, min_cost 0.5 with value 3 becomes 1.5.
            minCost = (minCost * multiplier);
            request.setResponseParam("min_cost", minCost);
        }
        else if (cost != null)
        {
            if (cost instanceof Float)
            {
                Float costF = (Float)cost;
                costF = (costF * multiplier);
                request.setResponseParam("cost", costF);
            }
            else if (cost instanceof Double)
            {
                Double costD = (Double)cost;
                // A Double cost multiplied by the float multiplier stays a Double.
                costD = (costD * multiplier);
                request.setResponseParam("cost", costD);
            }
        }
    }

}
