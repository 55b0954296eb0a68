package ru.seltevo.bgbilling.kernel.base.phone.tariff.server;

import java.math.BigDecimal;

import ru.seltevo.bgbilling.kernel.base.phone.tariff.server.AbstractPhoneTariffRequest.AbstractPhoneServiceCost;
import ru.seltevo.bgbilling.kernel.tariff.tree.server.DefaultTariffTreeNode;
import ru.seltevo.bgbilling.kernel.tariff.tree.server.TariffContext;
import ru.seltevo.bgbilling.kernel.tariff.tree.server.TariffTreeNodeHolder;
import ru.seltevo.bgbilling.kernel.tariff.tree.server.TreeContext;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Applies tariff for particular call type (outgoin, incoming, etc.).
 */
public abstract class CallTypeCostTariffTreeNode
        extends DefaultTariffTreeNode<AbstractPhoneTariffRequest<AbstractPhoneServiceCost>, TariffContext>
{
    public static final int COST_TYPE_MIN = 1;
    public static final int COST_TYPE_CALL = 2;

    public static final int COST_SOURCE_NODE = 1;
    public static final int COST_SOURCE_CDR = 2;
    public static final int COST_SOURCE_COSTMAP = 3;

    private final int callType;

    private final boolean clientCost;

    private final BigDecimal cost;

    // стоимость по умолчанию: применяется, если стоимость еще не задана
    private boolean isDefault = false;
    // как учитывается стоимость: по числу минут или единоразово
    private int costType = COST_TYPE_MIN;
    // источник стоимости услуги, если не указана, то стоимость узла
    private int costSource = COST_SOURCE_NODE;

    /**
     * callType given by the subclass is a default that the "callType" parameter overrides.
     */
    protected CallTypeCostTariffTreeNode(int id, ParameterMap parameterMap, boolean clientCost, int callType)
    {
        super(id, parameterMap);
        this.callType = parameterMap.getInt("callType", callType);
        this.clientCost = clientCost;
        BigDecimal cost = null;
        // Any parse failure is reported as an invalid node configuration.
        try {
            cost = parameterMap.getBigDecimal("cost", null);
            if (cost == null && Utils.notBlankString(parameterMap.get("cost", null))) {
                throw new NumberFormatException(parameterMap.get("cost", null));
            }
            isDefault = parameterMap.get("default", null) != null;
            String costType = parameterMap.get("cost_type", null);
            if ("call".equals(costType)) {
                this.costType = COST_TYPE_CALL;
            }
            String costSource = parameterMap.get("cost_source", null);
            if(costSource != null) {
                if ("cdr".equals(costSource)) {
                    this.costSource = COST_SOURCE_CDR;
                } else if ("costMap".equals(costSource)) {
                    this.costSource = COST_SOURCE_COSTMAP;
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid tariff node parameters", e);
        }

        // Falls back to the parameter stored under the empty key, defaulting to zero; a node set
        // that way is never treated as a default cost.
        if (cost == null) {
            try {
                // old param name
                cost = parameterMap.getBigDecimal("", BigDecimal.ZERO);
                isDefault = false;
            } catch (Exception e) {
                // do nothing
            }
        }

        this.cost = cost;
    }

    /**
     * Метод обрабатывает каждый узел дерева и производит расчет стоимости по заданным в узле параметрам.
     * Сохраняет стоимость в параметры сервиса, стоимость которого расчитывается (хранится в req).
     */
    @Override
    public int execute(Long treeNodeId, Long parentTreeNodeId,
            AbstractPhoneTariffRequest<AbstractPhoneServiceCost> req, TariffTreeNodeHolder holder, TariffContext ctx,
            TreeContext treeContext, ThreadContext workerContext)
    {
        int result = 0;

        if (req.getCallType() == callType) {
            AbstractPhoneServiceCost serviceCost = clientCost ? req.serviceCost : req.operServiceCost;

            // Levels grow with depth; a default recorded at a deeper level than this node may be
            // replaced by this one.
            boolean acceptInParent = serviceCost.acceptLevel > holder.level;
            boolean acceptDefault = serviceCost.acceptDefault;
            // источник стоимости устуги в узле дерева
            int costSource;
            // стоимость услуги в узле дерева
            BigDecimal cost;

            // A cost-map node uses the cost found by a CostMapTariffTreeNode on the way down, or
            // its own cost if none was found, and the result is recorded as a node cost.
            if(this.costSource == COST_SOURCE_COSTMAP)
            {
                costSource = COST_SOURCE_NODE;
                BigDecimal bdCost = req.costMapCost;
                if(bdCost != null){
                    cost = bdCost;
                    serviceCost.costMapItemId = req.costMapItemId;
                }
                else{
                    cost = this.cost;
                }
            }
            else{
                costSource = this.costSource;
                cost = this.cost;
            }

            // A non-default cost always overwrites and clears default state, so a later default
            // cannot replace it.
            if (!isDefault) {
                req.setAccepted(true);
                serviceCost.cost = cost;
                serviceCost.costType = costType;
                serviceCost.costSource = costSource;
                serviceCost.acceptLevel = -1;
                serviceCost.acceptDefault = false;
            } else if ((serviceCost.cost == null) || (acceptDefault && acceptInParent)) {
                req.setAccepted(true);
                serviceCost.cost = cost;
                serviceCost.costType = costType;
                serviceCost.costSource = costSource;
                serviceCost.acceptLevel = holder.level;
                serviceCost.acceptDefault = true;
            }
        }

        // result stays 0, so this node reports no match to postExecute even when it set a cost.
        return postExecute(treeNodeId, parentTreeNodeId, req, holder, ctx, treeContext, workerContext, result);
    }

    /**
     * Метод не реализовывается в экземплярах этого класса, тк для определения стоимости применяется переопределенный метод execute.
     *
     * @param treeNodeId - не задействуется в методе.
     * @param req        - не задействуется в методе.
     * @param ctx        - не задействуется в методе.
     */
    @Override
    final protected int executeImpl(Long treeNodeId, AbstractPhoneTariffRequest<AbstractPhoneServiceCost> req, TariffContext ctx)
    {
        throw new UnsupportedOperationException();
    }
}
