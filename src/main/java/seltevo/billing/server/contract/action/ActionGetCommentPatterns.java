/*
 * Returns the comment pattern chosen for a contract together with the list of all patterns to pick
 * from. The contract's title_pattern_id goes into the value of a selected element. A patterns
 * element then lists a fixed entry with id 0, followed by every row of contract_comment_patterns.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionGetCommentPatterns extends ActionBase {

	public ActionGetCommentPatterns() {
	}

	@Override
	public void doAction() throws SQLException, BGException {
		// This local cid is read from the request and shadows the inherited field for the rest of
		// the method; a missing or negative value is rejected.
		int cid = getIntParameter("cid", -1);
		if( cid < 0 ) {
			throw new BGIllegalArgumentException();
		}

		PreparedStatement ps;
		ResultSet rs;
		Element contract = createElement(rootNode, "selected");

		String query = "SELECT title_pattern_id FROM contract WHERE id=?";
		ps = con.prepareStatement(query);
		ps.setInt(1, cid);
		rs = ps.executeQuery();
		// If the contract does not exist, selected gets no value attribute.
		if( rs.next() ) {
			contract.setAttribute("value", rs.getString(1));
		}

		rs.close();
		ps.close();

		Element patterns = createElement(rootNode, "patterns");
		Element item = createElement(patterns, "item");
		// Id 0 stands for no pattern, so the client can always choose to clear the selection.
		item.setAttribute("id", "0");
		item.setAttribute("title", "Без шаблона");

		query = "SELECT id, title FROM contract_comment_patterns";
		ps = con.prepareStatement(query);
		rs = ps.executeQuery();
		while( rs.next() ) {
			item = createElement(patterns, "item");
			item.setAttribute("id", rs.getString(1));
			item.setAttribute("title", rs.getString(2));
		}

		rs.close();
		ps.close();
	}
}
