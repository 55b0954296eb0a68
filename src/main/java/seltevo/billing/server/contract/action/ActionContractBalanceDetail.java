/*
 * Lists each balance operation of the contract for the requested period as a row of one XML table,
 * taking the items from BalanceService.balanceDetailList. The availableSum request flag, false
 * when absent, is passed through to the service. Each row gets a date, a sum, a comment, a
 * contract title and a type title.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.util.Calendar;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.BalanceService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.BalanceDetailItem;
import ru.seltevo.common.Utils;

public class ActionContractBalanceDetail extends ActionBase
{
	@Override
	public void doAction() throws BGException
	{
		List<BalanceDetailItem> list = context.getService(BalanceService.class, 0).
			balanceDetailList(cid, getPeriod(), getBooleanParameter("availableSum", false));

		Element table = createElement(rootNode, "table");
		Element data = createElement(table, "data");

		for(BalanceDetailItem currentBalanceItem : list)
		{
			Element row = createElement(data, "row");

			//разные обработчики для разных типов операций
			switch(currentBalanceItem.getType())
			{
				// Types 7 and 8 get a month-and-year label, month first, and show the sum after
				// the change. Every other type shows its exact date and the operation sum.
				case 7: case 8:
					Calendar calendar = TimeUtils.convertDateToCalendar(currentBalanceItem.getDate());
					row.setAttribute("date", TimeUtils.monthNames[calendar.get(Calendar.MONTH)]+" "+calendar.get(Calendar.YEAR));
					row.setAttribute("summa", Utils.formatBigDecimalSumm(currentBalanceItem.getSumAfterChange()));
					break;
				default:
					row.setAttribute("date", TimeUtils.formatDate(currentBalanceItem.getDate()));
					row.setAttribute("summa", Utils.formatBigDecimalSumm(currentBalanceItem.getSum()));
			}

			row.setAttribute("comment", currentBalanceItem.getComment());
			row.setAttribute("contractTitle", currentBalanceItem.getContractTitle());
			row.setAttribute("type", currentBalanceItem.getTypeTitle());
		}

		// The table total is the last item's getSum value, not a sum of the rows. An empty list
		// gives the literal "0" rather than a formatted zero.
		table.setAttribute("summa", (list.size() > 0 ? Utils.formatBigDecimalSumm(list.get(list.size()-1).getSum()) : "0"));
	}
}
