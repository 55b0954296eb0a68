/*
 * Tree node that prices a call by the called number from a configured cost map tree. On a match it
 * stores the item's cost and id in the request and, when a geographic code with a positive
 * destination is found, the destination too. Matches are tracked per parent node, so once one cost
 * map node under a parent succeeds, its siblings cancel. The looked-up cost is visible only to
 * nodes run inside this node's execute; it is restored afterwards.
 */
package ru.seltevo.bgbilling.kernel.base.phone.tariff.server;

import java.math.BigDecimal;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.CostMapItem;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.GeographicCode;
import ru.seltevo.bgbilling.kernel.base.phone.server.CostMapCache;
import ru.seltevo.bgbilling.kernel.base.phone.tariff.server.AbstractPhoneTariffRequest.AbstractPhoneServiceCost;
import ru.seltevo.bgbilling.kernel.tariff.tree.server.TariffTreeNode;
import ru.seltevo.bgbilling.kernel.tariff.tree.server.TariffTreeNodeHolder;
import ru.seltevo.bgbilling.kernel.tariff.tree.server.TreeContext;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Определяет стоимость по номеру из дерева расчетной базы и 
 * геграфическое положение.
 */
public class CostMapTariffTreeNode
        extends TariffTreeNode<AbstractPhoneTariffRequest<AbstractPhoneServiceCost>, AbstractPhoneTariffContext, TreeContext, ThreadContext>
{
    private static final Logger logger = Logger.getLogger(CostMapTariffTreeNode.class);
    /**
     * -1 when "costMapId" is missing, which normally finds no tree and records an error.
     */
    private int costMapId = -1;

    public CostMapTariffTreeNode(int id, ParameterMap parameterMap)
    {
        super(id, parameterMap);
        costMapId = parameterMap.getInt("costMapId", -1);
    }

    /**
     * Saving and restoring costMapCost keeps a cost found in this subtree from leaking to nodes
     * run later. costMapItemId and dest are not restored.
     */
    @Override
    public int execute(Long treeNodeId, Long parentTreeNodeId, AbstractPhoneTariffRequest<AbstractPhoneServiceCost> req, TariffTreeNodeHolder holder, AbstractPhoneTariffContext ctx, TreeContext treeContext, ThreadContext workerContext)
    {
        BigDecimal parentCost = req.costMapCost;
        int result = super.execute(treeNodeId, parentTreeNodeId, req, holder, ctx, treeContext, workerContext);

        req.costMapCost = parentCost;

        return result;
    }

    @Override
    protected int executeImpl(Long treeNodeId, Long parentTreeNodeId, AbstractPhoneTariffRequest<AbstractPhoneServiceCost> req, AbstractPhoneTariffContext ctx, TreeContext treeContext, ThreadContext workerContext)
    {
        String phone = req.phoneTo;
        // The set is shared by all CostMapTariffTreeNode instances on this request and is keyed by
        // the parent node id.
        Set<Long> costMapAcceptedSet = req.getAcceptedSet(CostMapTariffTreeNode.class);

        if (Utils.notBlankString(phone) && !costMapAcceptedSet.contains(parentTreeNodeId)) {
            try {
                CostMapCache costMapCache = ctx.costMapCache;
                CostMapItem root = costMapCache.getTree(costMapId);
                if (root != null) {
                    // An item without a cost counts as no match, so the node cancels and another
                    // sibling can still try.
                    CostMapItem item = root.findCode(phone);
                    if (item != null && item.getCost() != null) {
                        req.costMapCost = item.getCost();
                        req.costMapItemId = item.getId();
                        GeographicCode code = costMapCache.getGeographicCode().findCode(phone, 0, 0);
                        // A missing destination is only logged. The cost still applies and the
                        // node still succeeds.
                        if (code != null && code.getDestinationId() > 0) {
                            req.dest = code.getDestinationId();
                        } else {
                            logger.warn("Destination from " + phone + " not found.");
                        }
                        costMapAcceptedSet.add(parentTreeNodeId);
                        return RESULT_OK;
                    }
                } else {
                    // A missing tree is recorded as a request error and the node cancels.
                    req.addError("CostMap with id=" + costMapId + " not found!");
                }
            } catch (BGException e) {
                // Lookup failures are recorded on the request and logged, and the node cancels
                // instead of aborting the tree.
                req.addError(e.getMessage());
                logger.error(e.getMessage(), e);
            }
        }
        return RESULT_CANCEL;
    }
}
