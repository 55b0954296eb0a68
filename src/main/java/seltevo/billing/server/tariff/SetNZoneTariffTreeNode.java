/*
 * Writes the zone number from its node data (0 if absent or unparsable) as the "zone" response
 * parameter on every request, without checking the action or visiting children.
 */
package seltevo.billing.server.tariff;

import java.util.Map;

import ru.seltevo.common.Utils;

public class SetNZoneTariffTreeNode extends DefaultTariffTreeNode
{
	private int zone;

	public void init(String data, int deep, int nodeId)
	{
		super.init(data, deep, nodeId);

		Map<String, String> map = getDataInHash();

		zone = Utils.parseInt(map.get("zone"), 0);
	}

	public void processRequest(TariffRequest request)
	{
		request.setResponseParam("zone", zone);
	}
}
