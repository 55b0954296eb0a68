/*
 * Forwards a request to its children when the phone starts with one of the node's prefixes and
 * that match is longer than anything matched before. init expands the raw node data into the
 * prefix list once and drops the raw string; processRequest raises the shared relevance to the
 * longest matching prefix length and descends only if relevance grew during this call. Reset
 * requests always reach the children.
 */
package seltevo.billing.server.tariff;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import ru.seltevo.common.Utils;

public class PrefixTariffTreeNode
    extends DefaultTariffTreeNode
{
    private List<String> prefixes = new ArrayList<>();

    public PrefixTariffTreeNode()
    {
    }

    @Override
    public void processRequest(TariffRequest request)
    {
        if ("reset".equals(request.getRequestParam("action")))
        {
            processForChilds(request);
            return;
        }
        
        String phone = (String)request.getRequestParam("phone");
        if (phone != null)
        {
            phone = phone.trim();
            // Comparing with the value before the loop makes the node descend only on an
            // improvement: after a sibling matched "849" (3), a match of "84" here does not pass,
            // but "8495" does.
            int relevanceBefore = request.getRelevance();
            for (String pref : prefixes)
            {
                if (phone.startsWith(pref))
                {
                    int relevance = pref.length();
                    if (relevance > request.getRelevance())
                    {
                        request.setRelevance(relevance);
                    }
                }
                else if (pref.equals("*"))
                {
                    // A "*" prefix takes the lowest relevance only when nothing has matched yet.
                    if (request.getRelevance() < 0)
                    {
                        request.setRelevance(0);
                    }
                }
            }
            if (request.getRelevance() > relevanceBefore && _childs != null)
            {
                processForChilds(request);
            }
        }
    }

    /**
     * Parses data such as "8495, 8496-8498" into single prefixes and numeric ranges expanded one
     * value per entry, each range capped at 200 values; any exception is printed and keeps the
     * prefixes read so far.
     */
    private void initPrefixes()
    {
        try
        {
            StringTokenizer st = new StringTokenizer(_data, ",");
            while (st.hasMoreTokens())
            {
                String token = st.nextToken();
                StringTokenizer dashSt = new StringTokenizer(token, "-");
                String start = dashSt.nextToken().trim();
                if (dashSt.hasMoreTokens())
                {
                    // интервал префиксов "начало-конец", не более 200 значений
                    long startInterval = Utils.parseLong(start, 0);
                    long endInterval = Utils.parseLong(dashSt.nextToken().trim(), 0);
                    int cnt = 0;
                    while (startInterval <= endInterval && cnt < 200)
                    {
                        prefixes.add(String.valueOf(startInterval++));
                        cnt++;
                    }
                    // Reaching the cap reports the range, e.g. "100-999" keeps only 100 to 299.
                    if (cnt == 200)
                    {
                        System.err.println(new StringBuilder("error load pref ").append(start).append(" - ").append(endInterval));
                    }
                }
                else
                {
                    prefixes.add(start.trim());
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        // The raw data is dropped because processRequest needs only the parsed list.
        _data = null;
    }

    @Override
    public void init(String data, int deep, int nodeID)
    {
        super.init(data, deep, nodeID);
        initPrefixes();
    }
}
