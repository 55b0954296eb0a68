/*
 * Reuses the call cost tariff node logic and only swaps in field names built from "oper", shared
 * through the static NAMES instance.
 */
package ru.seltevo.bgbilling.kernel.base.phone.server;

import seltevo.billing.server.tariff.CallCostTariffTreeNode;
import seltevo.billing.server.tariff.CallTypeCostTariffTreeNode;

public class OperCostTariffTreeNode
    extends CallCostTariffTreeNode
{
    public static CallTypeCostTariffTreeNode.FieldNames NAMES = new CallTypeCostTariffTreeNode.FieldNames( "oper" );

    @Override
    protected CallTypeCostTariffTreeNode.FieldNames getFieldNames()
    {
        return NAMES;
    }
}
