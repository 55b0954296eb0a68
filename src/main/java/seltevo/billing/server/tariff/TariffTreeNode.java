/*
 * Node contract for tariff trees: created empty, set up by init, linked to children via
 * loadChilds, then handed requests.
 */
package seltevo.billing.server.tariff;

import java.util.HashMap;
import java.util.Vector;

public interface TariffTreeNode
{
	void init(String data, int deep, int nodeId);

	int getId();

	void loadChilds(TariffTreeNode node, HashMap<Integer, Vector<TariffTreeNode>> childNodes);

	Vector<TariffTreeNode> getChilds();

	void processRequest(TariffRequest request);
}
