/*
 * Produces the general monthly balance table for contract cid between two request dates. doAction
 * parses date1 and date2 with the pattern dd.MM.yyyy and passes the Calendars to a balance
 * overload that builds the Period itself. That overload writes one row per month with named
 * attributes, instead of the five f0 to f2 rows of the inherited balance(Period). The totals
 * follow the same last-entry rule as the base class.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.TimeUtils;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractBalance;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.BalanceDao;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

public class ActionContractBalanceGeneral extends ActionContractBalanceBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		String date1 = getParameter("date1");
		String date2 = getParameter("date2");

		balance(TimeUtils.parseCalendar(date1, "dd.MM.yyyy"), TimeUtils.parseCalendar(date2, "dd.MM.yyyy"));
	}

	protected void balance(Calendar d1, Calendar d2)
		throws SQLException
	{
		Element table = createElement(rootNode, "table");
		Element data = createElement(table, "data");

		BalanceDao balanceDao = new BalanceDao(con);
		// getTime turns each Calendar into a Date for the Period. Both ends come straight from the
		// request.
		List<ContractBalance> list = balanceDao.getContractBalanceList(cid, new Period(d1.getTime(), d2.getTime()));

		for(ContractBalance balance : list)
		{
			int mm = balance.getMonth()-1;
			// Month 1 maps to monthNames[0]. A month outside the array's range prints "-" instead
			// of failing.
			String date = (mm >= 0 && mm < TimeUtils.monthNames.length ? TimeUtils.monthNames[mm] : "-")+" "+balance.getYear();

			Element row = createElement(data, "row");
			row.setAttribute("month", date);
			row.setAttribute("input_balance", Utils.formatBigDecimalSumm(balance.getIncomingSaldo()));
			row.setAttribute("charge", Utils.formatBigDecimalSumm(balance.getCharges()));
			row.setAttribute("account", Utils.formatBigDecimalSumm(balance.getAccounts()));
			row.setAttribute("payment", Utils.formatBigDecimalSumm(balance.getPayments()));
			row.setAttribute("output_balance", Utils.formatBigDecimalSumm(balance.toBalance()));
		}

		// Each total is the last month's value, so summa1 is that month's incoming saldo and not
		// the first month's. An empty list yields zero for all five.
		table.setAttribute("summa1", Utils.formatBigDecimalSumm(list.size() > 0 ?
			list.get(list.size() - 1).getIncomingSaldo() : BigDecimal.ZERO));

		table.setAttribute("summa2", Utils.formatBigDecimalSumm(list.size() > 0 ?
			list.get(list.size() - 1).getCharges() : BigDecimal.ZERO));

		table.setAttribute("summa3", Utils.formatBigDecimalSumm(list.size() > 0 ?
			list.get(list.size() - 1).getAccounts() : BigDecimal.ZERO));

		table.setAttribute("summa4", Utils.formatBigDecimalSumm(list.size() > 0 ?
			list.get(list.size() - 1).getPayments() : BigDecimal.ZERO));

		table.setAttribute("summa5", Utils.formatBigDecimalSumm(list.size() > 0 ?
			list.get(list.size() - 1).toBalance() : BigDecimal.ZERO));
	}
}
