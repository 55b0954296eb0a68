/*
 * Tree node that attaches itself to the client service cost of the request when it has a
 * configured "cost", so that later stages can add that amount. The "type" and "nonZero" parameters
 * are read into flags here but not used by this class's execution.
 */
package ru.seltevo.bgbilling.kernel.base.phone.tariff.server;

import java.math.BigDecimal;

import ru.seltevo.bgbilling.kernel.base.phone.tariff.server.AbstractPhoneTariffRequest.AbstractPhoneServiceCost;
import ru.seltevo.bgbilling.kernel.tariff.tree.server.DefaultTariffTreeNode;
import ru.seltevo.bgbilling.kernel.tariff.tree.server.TariffContext;
import ru.seltevo.common.ParameterMap;

/**
 * Добавляет стоимость звонка.
 */
public class AddCallCostTariffTreeNode
        extends DefaultTariffTreeNode<AbstractPhoneTariffRequest<AbstractPhoneServiceCost>, TariffContext>
{
    // добавляемая стоимость
    public final BigDecimal cost;
    // если true, то стоимость задана за 1 минуту телефонного разговора.
    public final boolean minuteCost;
    // добавлять стоимость только если у тарифного плана ненулевая стоимость.
    public final boolean nonZero;

    public AddCallCostTariffTreeNode(int id, ParameterMap parameterMap)
    {
        super(id, parameterMap);

        // Left null when "cost" is absent. The node then cancels instead of attaching.
        cost = parameterMap.getBigDecimal("cost", null);
        // Only type 1 marks a per-minute cost; any other value, including the default 0, does not.
        minuteCost = parameterMap.getInt("type", 0) == 1;
        nonZero = parameterMap.getInt("nonZero", 0) == 1;
    }

    @Override
    protected int executeImpl(Long treeNodeId, AbstractPhoneTariffRequest<AbstractPhoneServiceCost> req, TariffContext context)
    {
        // Stores the node itself rather than the amount, so a later node on the same request
        // replaces an earlier one.
        if(cost != null)
        {
            req.serviceCost.addCost = this;
            return RESULT_OK;
        }

        return RESULT_CANCEL;
    }

    /**
     * Returns the execute result unchanged and sets no acceptance flag.
     */
    @Override
    protected int postExecuteImpl(Long treeNodeId, AbstractPhoneTariffRequest<AbstractPhoneServiceCost> req, TariffContext ctx, int executeResult)
    {
        return executeResult;
    }
}
