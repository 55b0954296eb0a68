/*
 * Finds contracts by text in their memos: the searchString parameter is matched as a substring
 * against both memo comment and subject. Each matching contract is listed once with its title and
 * comment, and the number listed goes into allRecord.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;

public class ActionFindContractByMemo extends ActionBase {

	@Override
	public void doAction() throws Exception {
		String query;
		PreparedStatement ps;
		ResultSet rs;

		String searchString = getParameter("searchString");
		
		Element contracts = createElement(rootNode, "contracts");
		
		int records = 0;
				
		// DISTINCT keeps a contract with several matching memos to a single row. Any % or _ inside
		// searchString acts as a LIKE wildcard.
		query = "SELECT DISTINCT contract.id, concat( contract.title, ' [ ', contract.comment, ' ] ' ) FROM contract JOIN contract_comment on contract.id=contract_comment.cid WHERE contract_comment.comment LIKE CONCAT('%', ? ,'%') OR contract_comment.subject LIKE CONCAT('%', ? ,'%') ";
		ps = con.prepareStatement(query);
		ps.setString(1, searchString);
		ps.setString(2, searchString);
		rs = ps.executeQuery();
		while( rs.next() ){
			addListItem(contracts, rs.getString(1), rs.getString(2));
			records++;
		}
		rs.close();
		ps.close();
		
		contracts.setAttribute("allRecord", String.valueOf(records));		
	}
	
}
