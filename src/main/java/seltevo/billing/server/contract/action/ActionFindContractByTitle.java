/*
 * Looks up a contract by its title. When both the contract and a password parameter are present,
 * it returns the id, title, comment, groups and current balance, together with whether the given
 * password matches the stored one. Otherwise nothing is written.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.SQLException;
import java.util.Date;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionFindContractByTitle extends ActionBase {

	public ActionFindContractByTitle() {
	}

	@Override
	public void doAction() throws SQLException, BGException {
		String title = getParameter("title");
		String password = getParameter("password");

		ContractManager contractManager = new ContractManager(con);
		Contract contract = contractManager.getContractByTitle(title);

		if (contract != null && password != null) {
			Element contractElement = createElement(rootNode, "contract");
			contractElement.setAttribute("id", String.valueOf(contract.getId()));
			contractElement.setAttribute("title", contract.getTitle());
			contractElement.setAttribute("comment", contract.getComment());
			contractElement.setAttribute("group", String.valueOf(contract.getGroups()));
			contractElement.setAttribute("balance",
					String.valueOf(new BalanceUtils(con).getBalance(new Date(), contract.getId())));
			// Only the result of the comparison, true or false, is sent back; the stored password
			// itself is not.
			contractElement.setAttribute("password", String.valueOf(contract.getPswd().equals(password)));
		}
	}
}
