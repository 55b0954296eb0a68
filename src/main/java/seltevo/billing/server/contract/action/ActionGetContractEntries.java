/*
 * Resolves a list of contracts from the values parameter: the values are read as titles when
 * byTitle is true and otherwise handed to ContractManager.getContracts. Each found contract is
 * returned as an entry with id and title under a contracts element.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.util.List;

import org.w3c.dom.Element;

public class ActionGetContractEntries extends ActionBase {

	@Override
	public void doAction() throws Exception {
		boolean byTitle = getBooleanParameter("byTitle", false);
		String values = getParameter("values");
		List<Contract> result = null;
		
		if (byTitle) {
			result = new ContractManager(con).getContractsByTitles(values);
		} else {
			result = new ContractManager(con).getContracts(values);
		}
		
		Element contractsElement = createElement(rootNode, "contracts");
		
		for (Contract contract : result) {
			Element entry = createElement(contractsElement, "entry");
			entry.setAttribute("id", String.valueOf(contract.getId()));
			entry.setAttribute("title", contract.getTitle());
		}
	}

}
