/*
 * Supplies the price of a one-time service to a parent range node: init reads "cost", "col",
 * "type" and optional "costType", and only a "calculate" action answers with "cost", "divisor"
 * and, when set, "costType", then accepts the request.
 */
package seltevo.billing.server.tariff;

import java.util.Map;

import ru.seltevo.common.Utils;

/**
 * Нода выставления стоимости разовых услуг.
 */
public class ServiceCostTariffTreeNode
    extends DefaultTariffTreeNode
{
    private Float cost;
    private Long divisor;

    private Integer costType;

    @Override
    public void init(String dataStr, int deep, int nodeID)
    {
        super.init(dataStr, deep, nodeID);

        Map<String, String> data = getDataInHash();
        String cost = data.get("cost");
        String col = data.get("col");
        String type = data.get("type");
        // All three keys must be present; a negative col leaves cost and divisor null, so the node
        // never answers.
        if (cost != null && col != null && type != null)
        {
            int colInt = Utils.parseInt(col, 0);
            int typeInt = Utils.parseInt(type, 0);
            float costF = Utils.parseFloat(cost, 0);
            if (colInt >= 0)
            {
                this.cost = new Float(costF);
                // The divisor is getServiceAmount(type, col), the amount the cost covers; range
                // nodes price taken units as amount * cost / divisor.
                divisor = new Long(getServiceAmount(typeInt, colInt));
            }

            String _costType = data.get("costType");
            if (_costType != null)
            {
                int costType = Utils.parseInt(_costType, 0);
                // A costType of 0 or less stays null, so no "costType" is sent.
                if (costType > 0)
                {
                    this.costType = new Integer(costType);
                }
            }
        }
    }

    @Override
    public void processRequest(TariffRequest request)
    {
        String action = (String)request.getRequestParam("action");
        if (action != null)
        {
            if (action.equals("calculate"))
            {
                if (cost != null && divisor != null)
                {
                    request.setResponseParam("divisor", divisor);
                    request.setResponseParam("cost", cost);
                    if (costType != null)
                    {
                        request.setResponseParam("costType", costType);
                    }
                    request.setAccepted();
                }
            }
        }
    }
}
