/*
 * Caps how much of a service its child nodes price per contract and per period. init turns "type"
 * and "col" into the node limit; each request scales that limit by a part from the request in
 * month or calculation-period mode, finds the contract's usage under a key of contract id and
 * period, takes up to the remaining room, and writes the reduced "amount" back so later nodes see
 * only the rest. An "init" action only records usage, other actions price the taken part through
 * the children, and "reset" forgets the contract's usage.
 */
package seltevo.billing.server.tariff;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.tariff.detail.TariffDetailUtils;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.seltevo.common.Utils;

/**
 * Диапазонная нода расчета стоимости услуг: ограничивает количество услуги, рассчитываемое
 * дочерними нодами, в пределах периода (месяц, день или расчетный период).
 * Параметры: type и col задают количество услуги в диапазоне, mode - режим вычисления лимита,
 * for_time - период накопления.
 */
public class RtServiceRangeTariffTreeNode
    extends DefaultTariffTreeNode
{
    private static final boolean debug = false;
    /**
     * Per-contract, per-period limit in the units getServiceAmount returns; 0 means unlimited,
     * which is also what remains when type or col is missing or negative.
     */
    private long maxNodeAmount = 0;
    /**
    * Указатель на период расчета - 1 - каждый месяц, 2 - каждый день, 3 - расчетный период;
    * влияет на принцип вычисления суммы по договору
    */
    private int forTime = FOR_MONTH;
    private final static int FOR_MONTH = 1;
    private final static int FOR_DAY = 2;
    private final static int FOR_CALC_PERIOD = 3;

    /**
    * Кеш сумм договоров по ключу: ИД_договора_номерМЕСЯЦАилиДНЯ (или дата конца расчетного периода)
    */
    private Map<String, Long> contractAmounts = new ConcurrentHashMap<>(100, 20f);

    /**
     * Режим вычисления лимита услуг: 1 - доля услуги, 2 - доля тарифа, 3 - доля приостановки тарифа
     */
    int mode = 0;

    @Override
    public void init(String dataStr, int deep, int nodeID)
    {
        super.init(dataStr, deep, nodeID);
        Map<String, String> data = getDataInHash();
        int type = Utils.parseInt(data.get("type"), -1);
        long col = Utils.parseLong(data.get("col"), -1);
        mode = Utils.parseInt(data.get("mode"), 0);
        forTime = Utils.parseInt(data.get("for_time"), forTime);
        if (type >= 0 && col >= 0)
        {
            maxNodeAmount = getServiceAmount(type, col);
        }
    }

    @SuppressWarnings("unused")
    @Override
    public void processRequest(TariffRequest request)
    {
        String action = (String)request.getRequestParam("action");
        Integer cid = (Integer)request.getRequestParam("cid");
        Calendar periodEnd = (Calendar)request.getRequestParam("period_end");

        // Local copy, so scaling never alters the configured limit: a limit of 1000 with
        // part_tariff 0.5 in mode 2 gives 500 for this request. Day mode never scales it.
        long maxNodeAmount = this.maxNodeAmount;
        Float part = null;
        if (forTime == FOR_MONTH || forTime == FOR_CALC_PERIOD)
        {
            if (mode == 1)
            {
                part = (Float)request.getRequestParam("part_service");
                if (part != null)
                {
                    maxNodeAmount = (long)(maxNodeAmount * part);
                }
            }
            else if (mode == 2)
            {
                part = (Float)request.getRequestParam("part_tariff");
                if (part != null)
                {
                    maxNodeAmount = (long)(maxNodeAmount * part);
                }
            }
            else if (mode == 3)
            {
                part = (Float)request.getRequestParam("part_tariff_suspended");
                if (part != null)
                {
                    maxNodeAmount = (long)(maxNodeAmount * part);
                }
            }
        }

        if (action != null && cid != null)
        {
            if (action.equals("reset"))
            {
                // Keys begin with the contract id and "_", so "12_" removes every period of
                // contract 12 but not of contract 120.
                String cidStr = cid + "_";
                Iterator<String> it = contractAmounts.keySet().iterator();
                while (it.hasNext())
                {
                    String key = it.next();
                    if (key.startsWith(cidStr))
                    {
                        it.remove();
                    }
                }
                request.setResponseParam("reset", "");

                // The one-entry cache is cleared too, otherwise the next request with the same key
                // would reuse the removed usage.
                lastKey = "";
                lastAmount = 0;
            }
            else
            {
                Long amount = (Long)request.getRequestParam("amount");
                Calendar time = null;
                // Month mode prefers "month_time" and falls back to "time"; other modes use "time"
                // only.
                if (forTime == FOR_MONTH)
                {
                    time = (Calendar)request.getRequestParam("month_time");
                }
                if (time == null)
                {
                    time = (Calendar)request.getRequestParam("time");
                }
                if (amount != null && amount != 0 && time != null)
                {
                    long takedAmount = 0;
                    Object in_mirror = request.getRequestParam("in_mirror");
                    // A negative amount without "in_mirror" is sent to the mirror node with the
                    // flag set; a call carrying the flag, or a positive amount, clears it and is
                    // counted here.
                    if (amount < 0 && in_mirror == null)
                    {
                        //если пришла запрашиваемая сумма больше 0, то ELSE
                        //если сумма отрицательная (вычисление фактического потребления по зеркалу), то для этого запускаем в группу зеркало
                        request.setRequestParam("in_mirror", "");
                        processForMirrorNode(request);
                    }
                    else
                    {
                        request.dropRequestParam("in_mirror");
                        String key = getKey(cid, time, periodEnd);
                        long nodeAmount = 0;
                        // lastKey and lastAmount spare a map lookup when consecutive requests
                        // share a key; a missing entry means nothing used yet.
                        if (key.equals(lastKey))
                        {
                            nodeAmount = lastAmount;
                        }
                        else
                        {
                            Long a = null;
                            if ((a = contractAmounts.get(key)) != null)
                            {
                                nodeAmount = a;
                            }
                        }
                        long requestAmount = amount;
                        // Work is done only when there is room to take (positive request under the
                        // limit, or any positive request when unlimited) or usage to give back
                        // (negative request with usage above 0); otherwise nothing is taken and
                        // amount passes on unchanged.
                        if (requestAmount > 0 && (nodeAmount < maxNodeAmount || maxNodeAmount == 0)
                            || requestAmount < 0 && nodeAmount > 0)
                        {
                            if (action.equals("init"))
                            {
                                if (requestAmount > 0)
                                {
                                    if (maxNodeAmount == 0)
                                    {
                                        takedAmount = requestAmount;
                                    }
                                    else
                                    {
                                        // Example: limit 1000, used 800, request 300 takes 200,
                                        // making usage 1000 and leaving 100 for later nodes.
                                        takedAmount = Math.min(maxNodeAmount - nodeAmount, requestAmount);
                                    }
                                }
                                else
                                {
                                    // A negative request returns at most what was used: used 50,
                                    // request -80 takes -50, usage becomes 0 and -30 passes on.
                                    takedAmount = Math.max(-(nodeAmount), requestAmount);
                                }
                                nodeAmount += takedAmount;

                                contractAmounts.put(key, new Long(nodeAmount));
                            }
                            else
                            {
                                // Acceptance, cost and divisor are cleared before the children
                                // run, so a leftover value from an earlier node cannot pass as a
                                // child's answer.
                                request.setNoAccepted();
                                request.dropResponseParam("cost");
                                request.dropResponseParam("divisor");
                                processForChilds(request);
                                Float cost = (Float)request.getResponseParam("cost");
                                Long divisor = (Long)request.getResponseParam("divisor");
                                if (request.wasAccepted() && cost != null && divisor != null && divisor != 0)
                                {
                                    Float balance = (Float)request.getRequestParam("balance");
                                    if (requestAmount > 0)
                                    {
                                        if (maxNodeAmount == 0)
                                        {
                                            takedAmount = requestAmount;
                                        }
                                        else
                                        {
                                            takedAmount = Math.min(maxNodeAmount - nodeAmount, requestAmount);
                                        }
                                        if (balance != null && cost > 0)
                                        {
                                            // With a known balance and positive cost, the take is
                                            // also capped at what the balance pays for: balance 10
                                            // at cost 2 per divisor 60 allows 10 / 2 * 60 = 300
                                            // units.
                                            takedAmount = Math.min(takedAmount, (long)(balance / cost * (float)divisor));
                                        }
                                    }
                                    else
                                    {
                                        takedAmount = Math.max(-(nodeAmount), requestAmount);
                                    }
                                    // Price of the taken part is takedAmount * cost / divisor,
                                    // e.g. 300 units at 2 per 60 cost 10; it is subtracted from
                                    // "balance" and added to "costAmount".
                                    float takedBalance = (float)takedAmount * cost / (float)divisor;
                                    if (balance != null)
                                    {
                                        balance = new Float(balance - takedBalance);
                                        request.setRequestParam("balance", balance);
                                    }
                                    Float costAmount = (Float)request.getResponseParam("costAmount");
                                    if (costAmount == null)
                                    {
                                        costAmount = new Float(0);
                                    }
                                    costAmount = new Float(costAmount + takedBalance);
                                    request.setResponseParam("costAmount", costAmount);

                                    Integer sid = (Integer)request.getRequestParam("sid");
                                    TariffDetailUtils.processRequest(request, cid, sid, takedAmount, takedBalance, maxNodeAmount, cost, divisor);

                                }
                                request.dropResponseParam("cost");
                                request.dropResponseParam("divisor");
                            }
                        }
                        // Records the usage this call ended with; only the "init" branch also
                        // writes it to contractAmounts.
                        lastKey = key;
                        lastAmount = nodeAmount;
                        // The untaken remainder becomes the new "amount" for the nodes that
                        // follow; with nothing taken it stays unchanged.
                        requestAmount = requestAmount - takedAmount;
                        request.setRequestParam("amount", new Long(requestAmount));
                    }
                }
            }
        }
        else
        {
            // A missing cid or action only prints a message; nothing is counted or priced.
            System.err.println("RtServiceRangeTariffTreeNode cid==NULL OR action==NULL");
        }
    }

    /**
     * Most recent key and its usage, shared by all requests this node handles and cleared on
     * reset.
     */
    private String lastKey = "";
    private long lastAmount = 0;

    /**
     *
     * @param cid int
     * @param time Calendar
     * @param periodEnd Calendar
     * @return String
     */
    private String getKey(int cid, Calendar time, Calendar periodEnd)
    {
        // Builds "cid_period" with the day of year for day mode, the zero-based month for month
        // mode, or the formatted period end for calculation-period mode; contract 12 in March in
        // month mode gives "12_2".
        StringBuffer result = new StringBuffer(8);
        result.append(cid);
        result.append("_");
        if (forTime == FOR_DAY)
        {
            result.append(time.get(Calendar.DAY_OF_YEAR));
        }
        else if (forTime == FOR_MONTH)
        {
            result.append(time.get(Calendar.MONTH));
        }
        else if (forTime == FOR_CALC_PERIOD)
        {
            result.append(TimeUtils.formatDate(periodEnd));
        }
        return result.toString();
    }
}
