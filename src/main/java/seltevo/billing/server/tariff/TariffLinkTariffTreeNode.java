/*
 * A node that only runs the default init and ignores every request, so nothing beneath it is
 * processed here.
 */
package seltevo.billing.server.tariff;

public class TariffLinkTariffTreeNode extends DefaultTariffTreeNode
{
	@Override
	public void init(String data, int deep, int nodeId)
	{
		super.init(data, deep, nodeId);
	}

	public void processRequest(TariffRequest request)
	{
	}
}
