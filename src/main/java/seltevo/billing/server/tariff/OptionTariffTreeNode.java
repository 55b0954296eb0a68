package seltevo.billing.server.tariff;

import seltevo.billing.common.TimeUtils;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionList;
import ru.seltevo.common.Utils;

/**
 * Дерево работает, если на договоре подключены опции из списка:
 * в режиме ИЛИ - хотя бы одна (COL1 OR COL2 OR COL3), в режиме И - все одновременно.
 */
public class OptionTariffTreeNode
    extends DefaultTariffTreeNode
{
    /**
     * Option ids from the "options" parameter; an empty set means the node does not filter by
     * options.
     */
    private Set<Integer> options = Collections.synchronizedSet(new HashSet<Integer>());

    /**
     * True - нода работает в режиме ИЛИ, если хотя бы одна из опций на договоре подключена
     * False - в режиме И, если все одновременно подключены
     */
    private boolean modeOr;

    public OptionTariffTreeNode()
    {
    }

    @Override
    public void init(String data, int deep, int nodeId)
    {
        super.init(data, deep, nodeId);
        
        Map<String, String> dataHash = getDataInHash();
        List<Integer> options = Utils.toIntegerList(dataHash.get("options"));
        this.options.addAll(options);
        // Mode 0 or a missing value means OR; any other number selects AND.
        modeOr = Utils.parseInt(dataHash.get("mode"), 0) == 0;
    }

    @Override
    public void processRequest(TariffRequest request)
    {
        ContractTariffOptionList options = (ContractTariffOptionList)request.getRequestParam("tariffOptions");
        Calendar time = (Calendar)request.getRequestParam("time_real");
        if (time == null)
        {
            time = (Calendar)request.getRequestParam("time");
        }
        String action = (String)request.getRequestParam("action");

        // The flag key is per parent node, so sibling option nodes under one parent share it and
        // only the first that accepts runs its children.
        String paramName = new StringBuilder("t_o_a_").append(_parent.getId()).toString();
        String tariffOptionAccepted = (String)request.getResponseParam(paramName);
        // On reset the node passes through when the contract has no option list or the node has no
        // options, so cached state below it is cleared.
        if (action != null && action.equals("reset"))
        {
            // The OR test is applied here even in AND mode, so an AND node is reset when any one
            // of its options is active.
            if (options == null || this.options.size() == 0 || options.contains(TimeUtils.convertCalendarToDate(time).getTime(), this.options))
            {
                processForChilds(request);
            }
        }
        else if (options != null)
        {
            // When the contract option list is null, nothing is processed except on reset.
            if (this.options.size() == 0)
            {
                //опции не заданы у узла
                if (tariffOptionAccepted == null)
                {
                    processForChilds(request);
                    //не дает выполнить другой такой же узел с пустыми опциями
                    request.setResponseParam(paramName, "true");
                }
            }
            else if (this.modeOr)
            {
                //ИЛИ
                if (options.contains(TimeUtils.convertCalendarToDate(time).getTime(), this.options))
                {
                    processForChilds(request);
                    //не дает выполнить другой такой же узел
                    request.setResponseParam(paramName, "true");
                }
            }
            else
            {
                //И
                if (options.containsAll(TimeUtils.convertCalendarToDate(time), this.options))
                {
                    processForChilds(request);
                    //не дает выполнить другой такой же узел
                    request.setResponseParam(paramName, "true");
                }
            }
        }
    }
}
