/*
 * Tree node that prices a call with an operator tariff tree inside a subscriber's tree. It loads
 * the tree through the context cache and runs it on a child copy of the request. It then merges
 * the child's result into the parent request's operator cost. For each of config, cost type, cost
 * source and cost, the child's operator cost value wins if set; otherwise the child's client cost
 * value is used.
 */
package ru.seltevo.bgbilling.kernel.base.phone.tariff.server;

import ru.seltevo.bgbilling.kernel.base.phone.tariff.server.AbstractPhoneTariffRequest.AbstractPhoneServiceCost;
import ru.seltevo.bgbilling.kernel.tariff.tree.server.DefaultTariffTreeNode;
import ru.seltevo.bgbilling.kernel.tariff.tree.server.TariffModuleTree;
import ru.seltevo.common.ParameterMap;

/**
 * Выполняет расчет тарифа оператора для тарифного плнана абонента.
 */
public class ExecuteOperatorTariffTreeNode
        extends DefaultTariffTreeNode<AbstractPhoneTariffRequest<AbstractPhoneServiceCost>, AbstractPhoneTariffContext>
{
    private final Integer tariffTreeId;

    public ExecuteOperatorTariffTreeNode(int id, ParameterMap parameterMap)
    {
        super(id, parameterMap);

        // Defaults to -1 when "tariffTreeId" is missing. The lookup then fails and the node
        // records an error.
        tariffTreeId = parameterMap.getInt("tariffTreeId", -1);
    }

    @Override
    protected int executeImpl(Long treeNodeId, AbstractPhoneTariffRequest<AbstractPhoneServiceCost> parentReq, AbstractPhoneTariffContext ctx)
    {
        TariffModuleTree tree = ctx.getOperTariffTree(parentReq.getConnection(), tariffTreeId);

        if (tree != null) {
            // The child starts with fresh cost records, so costs from the parent's nodes do not
            // affect the operator tree.
            AbstractPhoneTariffRequest<AbstractPhoneServiceCost> req = parentReq.newRequest();

            tree.execute(req, ctx);

            // For example, if the operator tree only has client cost nodes that set cost 1.5 per
            // minute, the parent's operator cost becomes 1.5 with that minute type.
            if (req.operServiceCost.config != null) {
                parentReq.operServiceCost.config = req.operServiceCost.config;
            } else {
                parentReq.operServiceCost.config = req.serviceCost.config;
            }

            // Cost type and source use -1 for "unset", so only positive values count as set in the
            // child's operator cost.
            if (req.operServiceCost.costType > 0) {
                parentReq.operServiceCost.costType = req.operServiceCost.costType;
            } else {
                parentReq.operServiceCost.costType = req.serviceCost.costType;
            }

            if (req.operServiceCost.costSource > 0) {
                parentReq.operServiceCost.costSource = req.operServiceCost.costSource;
            } else {
                parentReq.operServiceCost.costSource = req.serviceCost.costSource;
            }

            if (req.operServiceCost.cost != null) {
                parentReq.operServiceCost.cost = req.operServiceCost.cost;
            } else {
                parentReq.operServiceCost.cost = req.serviceCost.cost;
            }

            return RESULT_OK;
        } else {
            // An unknown tree is recorded as a request error and cancels this branch.
            parentReq.addError("Tree id=" + tariffTreeId + " not found!");
            return RESULT_CANCEL;
        }
    }
}
