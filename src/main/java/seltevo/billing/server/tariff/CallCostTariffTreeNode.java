package seltevo.billing.server.tariff;

/**
 * Узел дерева модуля тарификации телефонии, который считывает и устанавливает в реквест тип услуги звонка - исходящей.
 */
public class CallCostTariffTreeNode extends CallTypeCostTariffTreeNode
{
    @Override protected int getCallType()
    {
        // Requests whose call_type is 0 are priced by this node.
        return 0;
    }
}
