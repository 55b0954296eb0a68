/*
 * Tree node that matches the called number against a "prefix" range and consumes the matched part.
 * On a match it can also set a configured zone and destination on the request. The next
 * NPrefixTariffTreeNode continues from the stored remainder, and a successful match marks the
 * request accepted.
 */
package ru.seltevo.bgbilling.kernel.base.phone.tariff.server;

import seltevo.billing.common.RangeParser;
import seltevo.billing.common.RangeParser.CheckResult;

import ru.seltevo.bgbilling.kernel.base.phone.tariff.server.AbstractPhoneTariffRequest.AbstractPhoneServiceCost;
import ru.seltevo.bgbilling.kernel.tariff.tree.server.DefaultTariffTreeNode;
import ru.seltevo.bgbilling.kernel.tariff.tree.server.TariffContext;
import ru.seltevo.common.ParameterMap;

/**
 * Узел с фильтрацией по префиксу номера.
 */
public class NPrefixTariffTreeNode
        extends DefaultTariffTreeNode<AbstractPhoneTariffRequest<AbstractPhoneServiceCost>, TariffContext>
{
    private final RangeParser rangeParser;
    private final int dest;
    private final int zone;

    public NPrefixTariffTreeNode(int id, ParameterMap parameterMap)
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

        // Both default to 0, which means "leave the request's value as it is".
        dest = parameterMap.getInt("dest", 0);
        zone = parameterMap.getInt("zone", 0);
    }

    @Override
    protected int executeImpl(Long treeNodeId, AbstractPhoneTariffRequest<AbstractPhoneServiceCost> req, TariffContext context)
    {
        // Matching is skipped once the request is accepted, and it starts from the remainder left
        // by earlier prefix nodes.
        if (req.phoneTo != null && rangeParser != null && req.isAccepted() == false) {
            String phoneRest = req.phoneToRest != null ? req.phoneToRest : req.phoneTo;

            CheckResult result = rangeParser.checkPrefixWithResult(phoneRest);
            if (result.result) {
                // For example, "84951234567" with a reported match length of 4 leaves "1234567".
                // With dest=3 configured, req.dest becomes 3.
                phoneRest = phoneRest.substring(result.length);
                req.phoneToRest = phoneRest;
                if (dest > 0) {
                    req.dest = dest;
                }
                if (zone > 0) {
                    req.zone = zone;
                }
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
