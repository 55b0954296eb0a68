/*
 * Limits how much of a service its children price per contract, with no period split. init turns
 * "type" and "col" into the node limit, each request scales it by a part chosen by mode, and a
 * non-init request with a positive amount runs the children only while the contract's stored usage
 * is below the limit. When a child answers with cost and divisor, the node takes up to the
 * remaining room, stores the new usage, reduces "amount" for later nodes and adds the taken part's
 * price to "costAmount". Reset removes the contract's usage.
 */
package seltevo.billing.server.tariff;

import seltevo.billing.server.tariff.detail.TariffDetailUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.common.Utils;

public class ServiceRangeTariffTreeNode
    extends DefaultTariffTreeNode
{
    /**
     * Константа для записи отладочных сообщений в режиме отладки
     */
    private static final boolean debug = false;

    /**
     * Список хранящий id договора и его потребление услуги согласно
     * установленным группам
     */
    private Map<Integer, Long> contractAmounts = Collections.synchronizedMap(new HashMap<Integer, Long>(100, 20f));

    /**
     * кеш для текущего обрабатываемого договора: если договор не меняется от раза к разу, то не надо лезть
     * каждый раз в карту contractAmounts
     */
    private int lastCid = -1;
    /**
     * Kept in step with contractAmounts on every write, so repeated reads for the same contract
     * can skip the map.
     */
    private long lastContractAmount = 0;

    /**
     * количество услуги в текущей диапазонной группе
     */
    private long nodeAmount = 0;
    /**
     * Режим вычисления лимита услуг: 1 - доля, 2 - доля тарифа, 3 - доля приостановки тарифа
     */
    private int mode;

    @Override
    public void init(String dataStr, int deep, int nodeID)
    {
        super.init(dataStr, deep, nodeID);
        Map<String, String> data = getDataInHash();
        int type = Utils.parseInt(data.get("type"), -1);
        long col = Utils.parseLong(data.get("col"), -1);
        mode = Utils.parseInt(data.get("mode"), 0);
        if (type >= 0 && col >= 0)
        {
            nodeAmount = getServiceAmount(type, col);
        }
    }

    @SuppressWarnings("unused")
    @Override
    public void processRequest(TariffRequest request)
    {
        final String action = (String)request.getRequestParam("action");
        Long amount = (Long)request.getRequestParam("amount");
        Integer cid = (Integer)request.getRequestParam("cid");

        Float part = null;

        if (action != null)
        {
            // Local copy scaled per request: limit 600 with "part" 0.25 in mode 1 gives 150 for
            // this call; another mode or a missing part keeps the full limit.
            long nodeAmount = this.nodeAmount;

            if (mode == 1)
            {
                part = (Float)request.getRequestParam("part");
                if (part != null)
                {
                    nodeAmount = (long)(nodeAmount * part);
                }
            }
            else if (mode == 2)
            {
                part = (Float)request.getRequestParam("part_tariff");
                if (part != null)
                {
                    nodeAmount = (long)(nodeAmount * part);
                }
            }
            else if (mode == 3)
            {
                part = (Float)request.getRequestParam("part_tariff_suspended");
                if (part != null)
                {
                    nodeAmount = (long)(nodeAmount * part);
                }
            }

            if (action.equals("reset") && cid != null)
            {
                contractAmounts.remove(cid);

                // сброс кеша
                lastCid = -1;
                // The cache is cleared too, else the next request for the same contract would see
                // the removed usage.
                lastContractAmount = 0;
            }
            else if (!action.equals("init") && cid != null && amount != null && amount > 0)
            {
                //если количество допустимой услуги уже исчерпано, то нет
                //смысла вызывать дочерние узлы
                if (enableNodeForContract(cid, nodeAmount))
                {
                    // Acceptance, cost and divisor are cleared before the children run, so only a
                    // child that sets them counts.
                    request.setNoAccepted();
                    request.setResponseParam("cost", null);
                    request.setResponseParam("divisor", null);
                    processForChilds(request);
                    Float cost = (Float)request.getResponseParam("cost");
                    Long divisor = (Long)request.getResponseParam("divisor");
                    if (request.wasAccepted() && cost != null && divisor != null && divisor != 0)
                    {
                        // cid is an Integer compared with an int, so it is unboxed and compared by
                        // value.
                        final boolean cidNew = cid != lastCid;
                        Long contractAmount = cidNew ? contractAmounts.get(cid) : new Long(lastContractAmount);

                        if (contractAmount == null)
                        {
                            contractAmount = new Long(0);
                        }

                        long amountRest = nodeAmount - contractAmount;
                        long takedAmount;
                        // Takes only the remaining room when the request reaches it: limit 150,
                        // used 100, amount 80 takes 50 and passes 30 on; limit 0 takes the whole
                        // amount.
                        if (amountRest <= amount && nodeAmount != 0)
                        {
                            takedAmount = amountRest;
                        }
                        else
                        {
                            takedAmount = amount;
                        }
                        contractAmount = new Long(contractAmount + takedAmount);

                        contractAmounts.put(cid, contractAmount);

                        lastContractAmount = contractAmount;
                        lastCid = cid;

                        amount = new Long(amount - takedAmount);

                        request.setRequestParam("amount", amount);
                        Float costAmount = (Float)request.getResponseParam("costAmount");
                        if (costAmount == null)
                        {
                            costAmount = new Float(0);
                        }
                        // Example: 50 taken at cost 3 per divisor 60 adds 2.5 to costAmount.
                        float takedCost = (float)takedAmount * cost / (float)divisor;
                        costAmount = new Float(costAmount + takedCost);
                        request.setResponseParam("costAmount", costAmount);
                        request.setAccepted();

                        Integer sid = (Integer)request.getRequestParam("sid");
                        TariffDetailUtils.processRequest(request, cid, sid, takedAmount, takedCost, nodeAmount, cost, divisor);
                    }
                }
            }
        }
        else
        {
            request.addError("Params error! ServiceRangeTariffTreeNode ( action = NULL )");
        }
    }

    /**
     * Returns false only when a limit is set and the contract's stored usage already reaches it;
     * with no stored usage or a limit of 0 the children may run.
     */
    private boolean enableNodeForContract(Integer cid, long nodeAmount)
    {
        boolean result = true;
        if (nodeAmount != 0)
        {
            final boolean cidNew = cid != lastCid;
            final Long contractAmount = cidNew ?
                contractAmounts.get(cid) :
                new Long(lastContractAmount);
            if (contractAmount != null && contractAmount >= nodeAmount)
            {
                result = false;
            }
        }
        return result;
    }
}
