/*
 * Lists the e-mail addresses of the current contract. Each email parameter value found for cid may
 * hold several addresses on separate lines, and each line becomes its own item element under
 * emails.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionGetContractEmailParameter extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException {
		
		Element emailsElement = createElement(rootNode, "emails");
		for (String emailParameter : new ContractParameterManager(con).getEmailParameterByContractId(cid)) {
			for (String email : emailParameter.split("\n")) {
				createElement(emailsElement, "item").setAttribute("title", email);
			}	
		}
	}

}
