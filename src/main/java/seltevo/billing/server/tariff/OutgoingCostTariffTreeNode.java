package seltevo.billing.server.tariff;

/**
 * Модуль расчета стоимости исходящих звонков
 */
public class OutgoingCostTariffTreeNode
    extends CallTypeCostTariffTreeNode
{
    @Override
    protected int getCallType()
    {
        // Call type 1 marks outgoing calls for the inherited cost logic.
        return 1;
    }
}
