/*
 * Matches the calling number phone_from against the node's prefix ranges. On a match, it removes
 * the matched part and passes the rest of the number to its children. The remainder is stored as
 * phone_from_rest, so nested nodes of this kind each consume the next part of the number.
 */
package seltevo.billing.server.tariff;

import seltevo.billing.common.RangeParser;

import java.util.Map;

import ru.seltevo.common.Utils;

/**
 * Узел дерева для телефонии - распарсивает телефон
 *
 */
public class NFromPrefixTariffTreeNode extends DefaultTariffTreeNode
{

    private RangeParser rangeParser;

    public void init(String data, int deep, int nodeId)
    {
        super.init(data, deep, nodeId);
        Map<String, String> dataHash = getDataInHash();
        try
        {
            // If the prefix setting can't be parsed, the parser stays null and the node ignores
            // every request except a reset.
            rangeParser = new RangeParser(Utils.maskNull(dataHash.get("prefix")));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void processRequest(TariffRequest request)
    {
        String phone = (String)request.getRequestParam("phone_from");
        String action = (String)request.getRequestParam("action");

        if (action != null && action.equals("reset"))
            processForChilds(request);
        else if (phone != null && rangeParser != null && !request.wasAccepted())
        { // обычная работа, когда есть телефон
            String phoneRest = (String)request.getRequestParam("phone_from_rest");
            // The first matching node on the path starts from the full number.
            if (phoneRest == null)
                phoneRest = phone;

            RangeParser.CheckResult result = rangeParser.checkPrefixWithResult(phoneRest);
            if (result.result)
            {
                phoneRest = phoneRest.substring(result.length);
                request.setRequestParam("phone_from_rest", phoneRest);
                processForChilds(request);
                // The request is accepted after the children run, so a prefix match alone marks it
                // accepted, whatever the children did.
                request.setAccepted();
            }
        }
    }
}
