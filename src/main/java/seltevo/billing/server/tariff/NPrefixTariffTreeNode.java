/*
 * Matches the dialled number phone against the node's prefix ranges. On a match, it stores the
 * remaining digits as phone_rest for nested prefix nodes, sets dest and zone in the response when
 * they are positive, passes the request to its children, and then marks the request accepted.
 */
package seltevo.billing.server.tariff;

import seltevo.billing.common.RangeParser;

import java.util.Map;

import ru.seltevo.common.Utils;

/**
 * Узел дерева для телефонии - распарсивает телефон
 */
public class NPrefixTariffTreeNode extends DefaultTariffTreeNode
{

    private RangeParser rangeParser;
    private int dest;
    private int zone;

    public void init(String data, int deep, int nodeId)
    {
        super.init(data, deep, nodeId);
        Map<String, String> dataHash = getDataInHash();
        try
        {
            rangeParser = new RangeParser(Utils.maskNull(dataHash.get("prefix")));
            // An exception in any of these three steps leaves the later fields at 0, and a value
            // of 0 turns off the dest or zone output below.
            dest = Utils.parseInt(dataHash.get("dest"));
            zone = Utils.parseInt(dataHash.get("zone"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void processRequest(TariffRequest request)
    {
        String phone = (String)request.getRequestParam("phone");
        String action = (String)request.getRequestParam("action");

        if (action != null && action.equals("reset"))
            processForChilds(request);
        else if (phone != null && rangeParser != null && !request.wasAccepted())
        { // обычная работа, когда есть телефон
            String phoneRest = (String)request.getRequestParam("phone_rest");
            if (phoneRest == null)
                phoneRest = phone;

            RangeParser.CheckResult result = rangeParser.checkPrefixWithResult(phoneRest);
            if (result.result)
            {
                phoneRest = phoneRest.substring(result.length);
                request.setRequestParam("phone_rest", phoneRest);
                // dest and zone are written before the children run, so a child zone node can read
                // zone from the response.
                if (dest > 0)
                    request.setResponseParam("dest", dest);
                if (zone > 0)
                    request.setResponseParam("zone", zone);
                processForChilds(request);
                request.setAccepted();
            }
        }
    }
}
