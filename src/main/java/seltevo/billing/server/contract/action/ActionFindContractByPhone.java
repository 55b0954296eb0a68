/*
 * Finds contracts through their phone parameters and returns each one's id, title, comment, group
 * mask and current balance. The parameters request value names the phone parameter ids to search,
 * separated by commas. An optional phone narrows the match to one number, with a configured prefix
 * put in front. A request without parameters is rejected.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionConType;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.BalanceUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

@ActionConType(2)
public class ActionFindContractByPhone extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException {
		String parameters = getParameter("parameters");
		
		Element contracts = createElement(rootNode, "contracts");
		
		if( parameters == null || parameters.trim().length() == 0 )
			throw new BGIllegalArgumentException();
		
		String phone = getParameter("phone");
		// An empty phone is treated as absent, which lists every contract with any item in the
		// given parameters.
		if( phone != null && phone.length() == 0 ){
			phone = null;
		}
				
		// The prefix defaults to 7 and is prepended to the number as sent, so phone 9001234567 is
		// searched as 79001234567.
		String phoneSearchPrefix = setup.get("phone.search.prefix", "7");
		if( phone != null ){
			phone = phoneSearchPrefix+phone;
		}
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("SELECT DISTINCT contract.id, contract.title, contract.comment, contract.gr ");
		sb.append("FROM contract LEFT JOIN ");
		sb.append("contract_parameter_type_phone_item");
		// The WHERE test on t2.pid drops contracts without a matching phone item, so the LEFT JOIN
		// acts as an inner join.
		sb.append(" AS t2 ON contract.id=t2.cid WHERE t2.pid in ( ");
		// коды параметров передаются через запятую, каждый подставляется отдельным параметром запроса
		String[] pids = parameters.split(",");
		for( int p = 0; p < pids.length; p++ ){
			sb.append(p > 0 ? ", ?" : "?");
		}
		sb.append(")");
		
		if( phone != null ){
			sb.append(" AND t2.phone=?");
		}
		
		int index = 1;
		
		PreparedStatement ps = con.prepareStatement(sb.toString());
		
		for( String pid : pids ){
			// Each id is trimmed and parsed, so "1, 2" works, while a non-numeric entry ends the
			// request with NumberFormatException.
			ps.setInt(index++, Integer.parseInt(pid.trim()));
		}
		
		if( phone != null ){
			ps.setString(index++, phone);
		}
		
		Date now = new Date();
		BalanceUtils balanceUtils = new BalanceUtils(con);
		
		ResultSet rs = ps.executeQuery();
		while( rs.next() ){
			int contractId = rs.getInt(1);
			Element element = createElement(contracts, "item");
			element.setAttribute("id", String.valueOf(contractId));
			element.setAttribute("title", rs.getString(2));
			element.setAttribute("comment", rs.getString(3));
			element.setAttribute("group", String.valueOf(rs.getLong(4)));
			// Every row's balance is computed for the same moment, taken once before the loop.
			element.setAttribute("balance", String.valueOf(balanceUtils.getBalance(now, contractId)));
		}
		rs.close();
		ps.close();
	}
	
}
