/*
 * Emails a contract's web login (the contract title) and password, together with the configured
 * server URL, to the addresses in the "to" parameter.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.util.MailMsg;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;

public class ActionSendContractWebPassword extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException 
	{
		Contract contract = new ContractManager(con).getContractById(cid);

		StringBuffer body = new StringBuffer();
		body.append("URL сервера (личного кабинета): ");
		body.append(setup.get("web.mail.server.url", null));
		body.append("\nЛогин:  \t");
		body.append(contract.getTitle());
		body.append("\nПароль: \t");
		body.append(contract.getPswd());

		// Line breaks in the recipient list become ", ", so addresses entered one per line are
		// sent as a comma-separated list.
		new MailMsg(setup).sendMessage(
				getParameter("to").replaceAll("\n", ", "),
				"Данные по договору № " + contract.getTitle(),
				body.toString());
	}
}
