package seltevo.billing.server.tariff;

/**
 * узел дерева модуля тарификации телефонии, который считывает и устанавливает в реквест тип услуги звонка - входящей.
 */
public class IncomingCostTariffTreeNode extends CallTypeCostTariffTreeNode
{
    @Override protected int getCallType()
    {
        // Requests whose call_type is 2 are priced by this node.
        return 2;
    }
}
