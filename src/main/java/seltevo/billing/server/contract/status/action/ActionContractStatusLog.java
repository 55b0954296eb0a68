/*
 * Builds an XML table of the change log for contract cid. Each log entry becomes a row with the
 * period, the time of the change, the status title, the comment and the user's name. cid, con,
 * rootNode and createElement come from ActionBase.
 */
package seltevo.billing.server.contract.status.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractStatusLog;
import seltevo.billing.server.contract.bean.ContractStatusManager;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.status.server.StatusCache;
import ru.seltevo.bgbilling.server.util.UserMap;

public class ActionContractStatusLog extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		// A contract id of zero or less is rejected before any database access.
		if (cid <= 0) {
			throw new BGIllegalArgumentException();
		}
		
		Element table = createElement(rootNode, "table");
		Element data = createElement(table, "data");
		
		ContractStatusManager manager = new ContractStatusManager(con);
		List<ContractStatusLog> logs = manager.getLogList(cid);
		
		for (ContractStatusLog log : logs) {
			Element row = createElement(data, "row");
			
			row.setAttribute("period", TimeUtils.formatPeriod(log.getDate1(), log.getDate2()));
			// Day.month.year with a 24-hour time down to seconds.
			row.setAttribute("date", TimeUtils.format(log.getDate(), "dd.MM.yyyy HH:mm:ss"));
			// The log holds a status code; its title is looked up in the shared StatusCache
			// singleton.
			row.setAttribute("status", StatusCache.getInstance().getStatusTitle(log.getStatus()));
			row.setAttribute("comment", log.getComment());
			
			// The user id is resolved to a display name through UserMap.
			row.setAttribute("user", UserMap.getUser(log.getUserId()).getName());
		}
	}
}
