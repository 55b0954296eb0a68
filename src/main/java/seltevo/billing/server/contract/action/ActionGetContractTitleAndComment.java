/*
 * Looks up a contract by the cid request parameter and returns its title and comment.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionGetContractTitleAndComment extends ActionBase {
	
	@Override
	public void doAction() throws SQLException, BGException {
		// This local cid is read straight from the request with a default of -1, and it is the
		// value used below.
		int cid = getIntParameter("cid", -1);
		
		// Nothing is written when cid is not positive or the contract does not exist.
		if (cid > 0) {
			ContractManager contractManager = new ContractManager(con);
	        Contract contract = contractManager.getContractById(cid);
			if (contract != null) {
				Element contractElement = createElement(rootNode, "contract");
				contractElement.setAttribute("title", contract.getTitle());
				contractElement.setAttribute("comment", contract.getComment());
			}
		}
	}
}
