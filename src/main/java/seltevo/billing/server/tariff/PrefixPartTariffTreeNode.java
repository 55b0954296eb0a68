/*
 * Consumes a dialled number part by part through nested nodes. The "prefix" expression is compiled
 * once; each request not yet accepted is matched against "phone_rest", or the whole phone when
 * none is set. The matched head is cut off and stored as "phone_rest" for the children, positive
 * dest and zone ids go to the response, and the request is accepted after the children run. Reset
 * requests pass straight to the children.
 */
package seltevo.billing.server.tariff;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.common.Utils;

/**
 * Помечает часть префикса.
 * prefix - регулярное выражение префикса; совпавшее начало номера (phone или уже оставшейся части phone_rest) отрезается.
 * dest - id направления, выставляется в ответ при совпадении, если больше 0.
 * zone - id зоны, выставляется в ответ при совпадении, если больше 0.
 */
public class PrefixPartTariffTreeNode
    extends DefaultTariffTreeNode
{
    /** паттерн для поиска подходящего префикса */
    private Pattern pattern;
    private int dest;
    private int zone;

    public PrefixPartTariffTreeNode()
    {
    }

    @Override
    public void init(String data, int deep, int nodeID)
    {
        super.init(data, deep, nodeID);
        Map<String, String> dataHash = getDataInHash();
        String prefix = dataHash.get("prefix");
        if (prefix != null)
        {
            try
            {
                // Wrapping in "^(" and ")" anchors every alternative to the start, so "7|8"
                // matches only a leading 7 or 8.
                pattern = Pattern.compile(new StringBuilder("^(").append(prefix).append(")").toString());
            }
            catch (Exception ex)
            {
                // A bad expression leaves pattern null, so this node then only forwards reset
                // requests.
                System.err.println(new StringBuilder("Error prefix compile: ").append(prefix));
            }
        }
        dest = Utils.parseInt(dataHash.get("dest"), 0);
        zone = Utils.parseInt(dataHash.get("zone"), 0);
    }

    @Override
    public void processRequest(TariffRequest request)
    {
        String phone = (String)request.getRequestParam("phone");
        String action = (String)request.getRequestParam("action");

        if (action != null && action.equals("reset"))
        {
            processForChilds(request);
        }
        else if (phone != null && pattern != null && !request.wasAccepted())
        {
            String phoneRest = (String)request.getRequestParam("phone_rest");
            if (phoneRest == null)
            {
                phoneRest = phone;
            }
            Matcher m = pattern.matcher(phoneRest);
            if (m.find())
            {
                String eqPart = m.group(0);
                phoneRest = phoneRest.substring(eqPart.length());
                request.setRequestParam("phone_rest", phoneRest);
                if (dest > 0)
                {
                    request.setResponseParam("dest", new Integer(dest));
                }
                if (zone > 0)
                {
                    request.setResponseParam("zone", new Integer(zone));
                }
                processForChilds(request);
                // Accepting after processForChilds lets nested prefix nodes still see the request
                // as not accepted, while later siblings see it accepted and skip matching.
                request.setAccepted();
            }
        }
    }
}
