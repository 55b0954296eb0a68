/*
 * Builds the id, title and value list of contract parameters for the current contract.
 * ContractParameterManager fetches the values of each parameter type. Each value is converted to
 * text and merged into one map keyed by parameter id. The parameter definitions from
 * ContractParameterPrefManager then set the output order, and each definition picks its value from
 * that map.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.bean.ContractParameterPref;
import seltevo.billing.server.admin.bean.ContractParameterPrefManager;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractAddressParamValue;
import seltevo.billing.server.contract.bean.ContractEmailParamValue;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ListParamValue;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.PhoneParamValue;

/**
 * Формирует список значений параметров контрактов.
 * <code>
 * <list>
 *     <item id="1" title="..." value="..." />
 *     ...
 * </list>
 * </code>
 */
public class ActionGetContractParameterList extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        // Stays null and is passed unchanged to the definition lookup and to every value lookup
        // below.
        Set<Integer> pids = null;

        Element list = createElement(rootNode, "list");

        ContractParameterManager parameterManager = new ContractParameterManager(con);

        List<ContractParameterPref> parameterList = new ContractParameterPrefManager(con).getParameterList(pids);

        // Collects the text value of every typed parameter by id. Each later put replaces an
        // earlier one with the same id, so the order of the loops below decides which text wins if
        // two types share an id.
        Map<Integer, String> parameterValueMap = new HashMap<Integer, String>();

        parameterValueMap.putAll(parameterManager.getStringParamMap(cid, pids));

        for (Entry<Integer, ContractAddressParamValue> entry : parameterManager.getAddressParamMap(cid, pids).entrySet())
        {
            parameterValueMap.put(entry.getKey(), entry.getValue().getAddress());
        }

        for (Entry<Integer, ContractEmailParamValue> entry : parameterManager.getEmailParamMap(cid, pids).entrySet())
        {
            parameterValueMap.put(entry.getKey(), entry.getValue().getEmail());
        }

        // Flags become "true" or "false".
        for (Entry<Integer, Boolean> entry : parameterManager.getFlagParamMap(cid, pids).entrySet())
        {
            parameterValueMap.put(entry.getKey(), entry.getValue().toString());
        }

        // Dates are written as two-digit day, two-digit month and four-digit year, separated by
        // dots.
        for (Entry<Integer, Date> entry : parameterManager.getDateParamMap(cid, pids).entrySet())
        {
            parameterValueMap.put(entry.getKey(), TimeUtils.format(entry.getValue(), "dd.MM.yyyy"));
        }

        for (Entry<Integer, ListParamValue> entry : parameterManager.getListParamValueMap(cid, pids).entrySet())
        {
            parameterValueMap.put(entry.getKey(), entry.getValue().toString());
        }

        // The integer value is written as its decimal text.
        for (Entry<Integer, Integer> entry : parameterManager.getContractRefParamMap(cid, pids).entrySet())
        {
            parameterValueMap.put(entry.getKey(), entry.getValue().toString());
        }

        for (Entry<Integer, PhoneParamValue> entry : parameterManager.getPhoneParamMap(cid, pids).entrySet())
        {
            parameterValueMap.put(entry.getKey(), entry.getValue().getPhones());
        }

        // Output follows the definition list, not the value maps. A defined parameter with no
        // stored value for this contract gets null from the map lookup.
        for (ContractParameterPref parameter : parameterList)
        {
            Element item = createElement(list, "item");
            item.setAttribute("id", String.valueOf(parameter.getId()));
            item.setAttribute("title", parameter.getTitle());
            item.setAttribute("value", parameterValueMap.get(parameter.getId()));
        }
    }
}
