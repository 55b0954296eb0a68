/*
 * Tree node that matches the calling number against a "prefix" range and consumes the matched
 * part. The next NFromPrefixTariffTreeNode then continues from the stored remainder. A successful
 * match marks the request accepted.
 */
package ru.seltevo.bgbilling.kernel.base.phone.tariff.server;

import seltevo.billing.common.RangeParser;
import seltevo.billing.common.RangeParser.CheckResult;

import ru.seltevo.bgbilling.kernel.base.phone.tariff.server.AbstractPhoneTariffRequest.AbstractPhoneServiceCost;
import ru.seltevo.bgbilling.kernel.tariff.tree.server.DefaultTariffTreeNode;
import ru.seltevo.bgbilling.kernel.tariff.tree.server.TariffContext;
import ru.seltevo.common.ParameterMap;

public class NFromPrefixTariffTreeNode
        extends DefaultTariffTreeNode<AbstractPhoneTariffRequest<AbstractPhoneServiceCost>, TariffContext>
{
    private final RangeParser rangeParser;

    public NFromPrefixTariffTreeNode(int id, ParameterMap parameterMap)
    {
        super(id, parameterMap);
        // A "prefix" that cannot be parsed is only printed. The parser stays null and the node
        // always cancels.
        RangeParser rangeParser = null;
        try {
            rangeParser = new RangeParser(parameterMap.get("prefix", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.rangeParser = rangeParser;
    }

    @Override
    protected int executeImpl(Long treeNodeId, AbstractPhoneTariffRequest<AbstractPhoneServiceCost> req, TariffContext context)
    {
        // Matching is skipped once the request is accepted, so while that flag is set this node
        // cancels.
        if (req.phoneFrom != null && rangeParser != null && req.isAccepted() == false) {
            String phoneRest = req.phoneFromRest != null ? req.phoneFromRest : req.phoneFrom;

            CheckResult result = rangeParser.checkPrefixWithResult(phoneRest);
            if (result.result) {
                // For example, "84951234567" with a reported match length of 1 leaves "4951234567"
                // for the next prefix node.
                phoneRest = phoneRest.substring(result.length);
                req.phoneFromRest = phoneRest;
                return RESULT_OK;
            }
        }

        return RESULT_CANCEL;
    }

    @Override
    protected int postExecuteImpl(Long treeNodeId, AbstractPhoneTariffRequest<AbstractPhoneServiceCost> req, TariffContext ctx, int executeResult)
    {
        // Accepting only on success lets a cancelled branch leave the flag unchanged.
        if (executeResult == RESULT_OK) {
            req.setAccepted(true);
        }

        return executeResult;
    }
}
