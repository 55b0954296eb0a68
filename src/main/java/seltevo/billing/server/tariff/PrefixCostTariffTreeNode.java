/*
 * Sets a minimum call cost from the longest phone prefix match: "prefix" (comma-separated) and
 * "cost" are read from the node data on every request, and each prefix that starts the trimmed
 * phone and beats the request's current relevance accepts the request and writes "min_cost".
 */
package seltevo.billing.server.tariff;

import java.util.Map;
import java.util.StringTokenizer;

public class PrefixCostTariffTreeNode
    extends DefaultTariffTreeNode
{
    public PrefixCostTariffTreeNode()
    {
    }

    @Override
    public void processRequest(TariffRequest request)
    {
        Map<String, String> map = getDataInHash();
        String prefix = map.get("prefix");
        String cost = map.get("cost");
        String phone = (String)request.getRequestParam("phone");
        if (phone != null && prefix != null)
        {
            phone = phone.trim();
            StringTokenizer st = new StringTokenizer(prefix, ",");
            String pref = null;
            while (st.hasMoreTokens())
            {
                pref = st.nextToken().trim();
                if (phone.startsWith(pref))
                {
                    int relevance = pref.length();
                    // Relevance is shared across nodes, so a later node matching "8495" (4)
                    // overrides cost set by a match of "8" (1), but not the reverse.
                    if (relevance > request.getRelevance())
                    {
                        request.setAccepted();
                        request.setRelevance(relevance);
                        request.setResponseParam("min_cost", new Float(cost));
                    }
                }
                else if (pref.equals("*") && !request.wasAccepted())
                {
                    request.setAccepted();
                    request.setRelevance(0);
                    request.setResponseParam("min_cost", new Float(cost));
                }
            }

        }
    }
}
