/*
 * Looks up a single contract by the id request parameter and writes it as one list item of title
 * and comment under a contracts element. A negative or missing id is rejected with an
 * illegal-argument error.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionFindContractByID extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException, BGException {
		int id = getIntParameter("id", -1);
		
		if(id < 0) {
		 		throw new BGIllegalArgumentException();
		}
		
		Element contracts = createElement(rootNode, "contracts");
		PreparedStatement ps;
		ResultSet rs;
			
		String query = "SELECT id, concat( contract.title, ' [ ', contract.comment, ' ] ' ) FROM contract WHERE id=?";
		ps = con.prepareStatement(query);
		ps.setInt(1, id);
		rs = ps.executeQuery();
		// At most one row comes back; if the id does not exist, the contracts element stays empty.
		if (rs.next()){
			addListItem(contracts, rs.getString(1), rs.getString(2));
		}
		rs.close();
		ps.close();
		
	}
	
}
