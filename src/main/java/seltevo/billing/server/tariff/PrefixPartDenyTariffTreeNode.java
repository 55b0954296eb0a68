/*
 * Marks a call as denied by prefix: each request sets "prefix_deny" to "yes" and clears
 * acceptance, and no child is reached.
 */
package seltevo.billing.server.tariff;

/**
 * Определяет запрет расчета по префиксу
 */
public final class PrefixPartDenyTariffTreeNode
    extends DefaultTariffTreeNode
{
    public PrefixPartDenyTariffTreeNode()
    {
    }

    @Override
    public void init(String data, int deep, int nodeID)
    {
        super.init(data, deep, nodeID);
    }

    @Override
    public void processRequest(TariffRequest request)
    {
        request.setResponseParam("prefix_deny", "yes");
        request.setNoAccepted();
    }
}
