/*
 * Returns one contract memo selected by the id parameter. Its subject and visibility become
 * attributes of a comment element, and its text becomes one row element per line.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractMemo;
import seltevo.billing.server.contract.bean.ContractMemoManager;

import java.sql.SQLException;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

import ru.seltevo.common.XMLUtils;

public class ActionGetContractMemo extends ActionBase {

	public ActionGetContractMemo() {
	}

	@Override
	public void doAction() throws SQLException {
		int id = getIntParameter("id", -1);

		ContractMemo memo = new ContractMemoManager(con).getMemo(id);

		Element comment = createElement(rootNode, "comment");
		comment.setAttribute("subject", memo.getSubject());
		comment.setAttribute("visibled", String.valueOf(memo.isVisibled()));

		// StringTokenizer skips empty tokens, so blank lines in the memo produce no row elements.
		StringTokenizer st = new StringTokenizer(memo.getComment(), "\n");
		while( st.hasMoreTokens() ) {
			XMLUtils.createTextNode(createElement(comment, "row"), st.nextToken());
		}
	}
}
