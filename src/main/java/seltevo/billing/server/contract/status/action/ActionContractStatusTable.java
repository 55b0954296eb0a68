/*
 * Builds an XML table of the status periods of contract cid. Each row carries the record id, the
 * formatted period, the status title from StatusCache and the comment. The rows keep the order
 * returned by ContractStatusManager.getStatusList.
 */
package seltevo.billing.server.contract.status.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.ContractStatus;
import seltevo.billing.server.contract.bean.ContractStatusManager;
import seltevo.billing.server.contract.status.action.base.ActionBase;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.status.server.StatusCache;

public class ActionContractStatusTable extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		// Non-positive contract ids are rejected before the table is created.
		if (cid <= 0) {
			throw new BGIllegalArgumentException();
		}
		
		Element table = createElement(rootNode, "table");
		Element data = createElement(table, "data");
		
		ContractStatusManager statusManager = new ContractStatusManager(con);
		
		for (ContractStatus status : statusManager.getStatusList(cid))
		{
			Element row = createElement(data, "row");
			// The record id is emitted so a row can be matched back to its database record.
			row.setAttribute("id", String.valueOf(status.getId()));
			row.setAttribute("period", TimeUtils.formatPeriod(status.getDateFrom(), status.getDateTo()));
			row.setAttribute("status", StatusCache.getInstance().getStatusTitle(status.getStatus()));
			row.setAttribute("comment", status.getComment());
		}
	}
}
