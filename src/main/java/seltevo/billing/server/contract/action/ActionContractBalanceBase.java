/*
 * Builds XML report fragments describing the balance of the contract held in cid. Each report has
 * two forms: a short form that writes under the inherited rootNode, and a long form that takes any
 * parent element and does the work. Monthly balances come from BalanceDao, accruals from
 * BalanceService, charges from SQL run on con, and payments from PaymentDao. Each report creates a
 * table with data rows and a summa total, and may add a sub_table for dependent contracts. The
 * fields con, cid, context, mid and rootNode, inherited from ActionBase, must already be set when
 * any report runs.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import javax.xml.ws.Holder;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.contract.balance.common.BalanceService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractAccount;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractBalance;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.BalanceDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

public abstract class ActionContractBalanceBase extends ActionBase
{
	/**
	 * Ответ имеет вид:
	 * <pre>
	 * &lt;table summa1="вход. остаток на начало месяца" summa2="расход за месяц" summa3="наработка за месяц" summa4="приход за месяц" summa5="исход. остаток на конец месяца" &gt;
	 * 		&lt;data&gt;&lt;row f0="сентябрь 2008" f1="Входящий остаток на начало месяца" f2="сумма" /&gt;
	 * 					&lt;row f0="сентябрь 2008" f1="Приход за месяц" f2="сумма" /&gt;
	 * 					&lt;row f0="сентябрь 2008" f1="Наработка за месяц" f2="сумма" /&gt;
	 * 					&lt;row f0="сентябрь 2008" f1="Расход за месяц" f2="сумма" /&gt;
	 * 					&lt;row f0="сентябрь 2008" f1="Исходящий остаток на конец месяца" f2="сумма" /&gt;
	 * &lt;/data&gt;&lt;/table&gt;
	 * </pre>
	 * @param period
	 * @throws SQLException
	 */
	protected void balance(Period period) throws SQLException
	{
		// Delegates to the Element overload, using the inherited rootNode as the parent.
		balance(rootNode, period);
	}

	protected void balance(Element rootNode, Period period) throws SQLException
	{
		Element table = createElement(rootNode, "table");
		Element data = createElement(table, "data");

		// The table totals written after the loop read only the last entry of this list.
		List<ContractBalance> list = new BalanceDao(con).getContractBalanceList(cid, period);

		for(ContractBalance balance : list)
		{
			// ContractBalance months are treated as 1-based, so month 1 maps to monthNames[0]. A
			// month outside the array's range, such as 0 or 13, prints "-" instead of throwing
			// ArrayIndexOutOfBoundsException.
			int mm = balance.getMonth()-1;
			String date = (mm>=0 && mm < TimeUtils.monthNames.length ? TimeUtils.monthNames[mm] : "-")+" "+balance.getYear();
			Element row;

			row = createElement(data, "row");
			row.setAttribute("f0", date);
			row.setAttribute("f1", "Входящий остаток на начало месяца");
			row.setAttribute("f2", Utils.formatBigDecimalSumm(balance.getIncomingSaldo()));

			row = createElement(data, "row");
			row.setAttribute("f0", date);
			row.setAttribute("f1", "Приход за месяц");
			row.setAttribute("f2", Utils.formatBigDecimalSumm(balance.getPayments()));

			row = createElement(data, "row");
			row.setAttribute("f0", date);
			row.setAttribute("f1", "Наработка за месяц");
			row.setAttribute("f2", Utils.formatBigDecimalSumm(balance.getAccounts()));

			row = createElement(data, "row");
			row.setAttribute("f0", date);
			row.setAttribute("f1", "Расход за месяц");
			row.setAttribute("f2", Utils.formatBigDecimalSumm(balance.getCharges()));

			row = createElement(data, "row");
			row.setAttribute("f0", date);
			row.setAttribute("f1", "Исходящий остаток на конец месяца");
			// The outgoing figure comes from ContractBalance.toBalance and is not recomputed from
			// the four rows above.
			row.setAttribute("f2", Utils.formatBigDecimalSumm(balance.toBalance()));
		}

		// None of the five totals is a sum over the period. Each is read from the last month in
		// the list. With three months listed, summa2 is the third month's charges alone. An empty
		// list gives zero for all five.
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
	/**
	 * Ответ имеет вид:
	 * <pre>
	 * &lt;table summa="общая сумма" &gt;
	 * 		&lt;data&gt;&lt;row f0="период начисления" f1="услуга" f2="сумма начисления" date="период начисления" title="услуга" sid="код услуги" summa="сумма начисления" /&gt;&lt;/data&gt;
	 * &lt;/table&gt;
	 * &lt;sub_table&gt;&lt;data&gt;&lt;row contract="договор" date="период" service="услуга" summa="сумма" sid="код услуги" cid="код договора" /&gt;&lt;/data&gt;&lt;/sub_table&gt;
	 * </pre>
	 * @param period
	 * @param contractManager
	 * @throws SQLException
	 * @throws BGException
	 */
	protected void balanceAccount(Period period, ContractManager contractManager) throws SQLException, BGException
	{
		balanceAccount(rootNode, period, contractManager);
	}

	protected void balanceAccount(Element rootNode, Period period, ContractManager contractManager) throws SQLException, BGException
	{
		// Service titles are looked up row by row. A service id missing from this directory leaves
		// the title empty.
		Directory<Service> serviceDirectory = context.getDirectory(Service.class, 0);
		Element table = createElement(rootNode, "table");
		Element data = createElement(table, "data");
		BigDecimal summa = BigDecimal.ZERO;
		Calendar cal = Calendar.getInstance();

		BalanceService service = context.getService(BalanceService.class, 0);
		// The service fills h with a total while it returns the rows. That total, not a sum of the
		// row amounts, goes into summa.
		Holder<BigDecimal> h = new Holder<>();
		// Mode 1 supplies the rows of the main table. Mode 3 below supplies the rows of the
		// sub_table.
		Iterator<ContractAccount> iac = service.contractAccountList(cid, period, 1, h).iterator();

		while(iac.hasNext())
		{
			ContractAccount account = iac.next();

			int sid = account.getServiceId();
			String title = serviceDirectory.get(sid) != null ? serviceDirectory.get(sid).getTitle() : "";
			cal.setTime(account.getDate());
			// Calendar.MONTH is zero-based, so it indexes monthNames directly. The label puts the
			// year first, the opposite order to balance().
			String date = cal.get(Calendar.YEAR)+" "+TimeUtils.monthNames[cal.get(Calendar.MONTH)];

			Element row = createElement(data, "row");
			row.setAttribute("f0", date);
			row.setAttribute("f1", title);
			row.setAttribute("f2", Utils.formatBigDecimalSumm(account.getSum()));
			row.setAttribute("date", date);
			row.setAttribute("title", title);
			row.setAttribute("sid", String.valueOf(sid));
			row.setAttribute("summa", Utils.formatBigDecimalSumm(account.getSum()));
		}

		// h.value is added now because the mode 3 call below reuses h and overwrites this total.
		summa = summa.add(h.value);

		// The sub_table is written only when the contract's dependent list is not blank. Otherwise
		// summa holds just the main total.
		Contract contract = contractManager.getContractById(cid);
		ContractUtils contractUtils = new ContractUtils(con);

		if(Utils.notBlankString(contract.getDependSubList()))
		{
			Element subTable = createElement(rootNode, "sub_table");

			data = createElement(subTable, "data");

			iac = service.contractAccountList(cid, period, 3, h).iterator();

			while(iac.hasNext())
			{
				ContractAccount account = iac.next();

				String title = serviceDirectory.get(account.getServiceId()) != null ?
					serviceDirectory.get(account.getServiceId()).getTitle() : "";

				cal.setTime(account.getDate());
				String date = cal.get(Calendar.YEAR) + " " + TimeUtils.monthNames[cal.get(Calendar.MONTH)];

				Element row = createElement(data, "row");
				// Each mode 3 row carries its own contract id, which ContractUtils turns into the
				// contract title.
				row.setAttribute("contract", contractUtils.getContractTitle(account.getContractId()));
				row.setAttribute("date", date);
				row.setAttribute("service", title);
				row.setAttribute("summa", Utils.formatBigDecimalSumm(account.getSum()));
				row.setAttribute("sid", String.valueOf(account.getServiceId()));
				row.setAttribute("cid", String.valueOf(account.getContractId()));
			}

			// summa ends as the main total plus the dependent total. For example, 100 + 25 gives
			// 125.
			summa = summa.add(h.value);
		}

		table.setAttribute("summa", Utils.formatBigDecimalSumm(summa));
	}
	/**
	 * Ответ имеет вид:
	 * <pre>
	 * &lt;table summa="общая сумма" &gt;
	 * 		&lt;data&gt;&lt;row f0="ид расхода" f1="флаг типа" f2="дата" f3="сумма" f4="название операции" f5="комментарий" f6="изменен" f7="пользователь" /&gt;&lt;/data&gt;
	 * &lt;/table&gt;
	 * &lt;sub_table&gt;&lt;data&gt;&lt;row contract="договор" date="дата" type="тип" summa="сумма" /&gt;&lt;/data&gt;&lt;/sub_table&gt;
	 * </pre>
	 * @param period
	 * @param contractManager
	 * @throws SQLException
	 */
	protected void balanceCharges(Period period, ContractManager contractManager) throws SQLException
	{
		balanceCharges(rootNode, period, contractManager);
	}

	protected void balanceCharges(Element rootNode, Period period, ContractManager contractManager) throws SQLException
	{
		Element table = createElement(rootNode, "table");
		Element data = createElement(table, "data");

		BigDecimal summa = BigDecimal.ZERO;

		// The LEFT JOIN keeps charges whose type row is missing and shows '<пусто>' as their
		// title. Both ends of the period are inclusive. The columns are 1 id, 2 type title, 3
		// comment, 4 dt, 5 summa, 6 type flag, 7 uid and 8 lm, and the indexes read below depend
		// on this order.
		String query = "SELECT t1.id, IF(t2.title IS NULL, '<пусто>', t2.title), comment, dt, summa, t2.flag, t1.uid, t1.lm FROM contract_charge AS t1 "
			+ "LEFT JOIN contract_charge_types as t2 ON t1.pt=t2.id WHERE cid=? AND dt>=? AND dt<=? ORDER BY dt, pt";
		PreparedStatement ps = con.prepareStatement(query);

		ps.setInt(1, cid);
		ps.setDate(2, TimeUtils.convertDateToSqlDate(period.getDateFrom()));
		ps.setDate(3, TimeUtils.convertDateToSqlDate(period.getDateTo()));

		ResultSet rs = ps.executeQuery();

		while(rs.next())
		{
			// Here summa is summed from the rows themselves, unlike balanceAccount, which takes
			// the service's totals.
			summa = summa.add(rs.getBigDecimal(5));

			Element row = createElement(data, "row");
			row.setAttribute("f0", rs.getString(1));
			row.setAttribute("f1", rs.getString(6));
			row.setAttribute("f2", TimeUtils.formatDate(rs.getDate(4)));
			row.setAttribute("f3", Utils.formatBigDecimalSumm(rs.getBigDecimal(5)));
			row.setAttribute("f4", rs.getString(2));
			row.setAttribute("f5", rs.getString(3));
			row.setAttribute("f6", TimeUtils.formatFullDate(rs.getTimestamp(8)));

			// f7 is left out when UserMap has no user for the uid.
			User user = UserMap.getUser(rs.getInt(7));

			if(user != null)
				row.setAttribute("f7", user.getName());
		}

		// Both are closed before rs and ps are reassigned for the dependent query.
		rs.close();
		ps.close();

		Contract contract = contractManager.getContractById(cid);

		if(Utils.notBlankString(contract.getDependSubList()))
		{
			Element subTable = createElement(rootNode, "sub_table");
			data = createElement(subTable, "data");

			// The dependent list text is placed directly inside the IN clause, so the query
			// expects it to be a comma-separated list of contract ids. The joins supply the
			// contract and charge type titles.
			query = "SELECT contract.title, dt, type.title, summa FROM contract_charge LEFT JOIN contract ON contract_charge.cid=contract.id "
				+ "LEFT JOIN contract_charge_types AS type ON contract_charge.pt=type.id WHERE cid IN ( "+contract.getDependSubList()
				+" ) AND dt>=? AND dt<=? ORDER BY cid, dt, pt";

			ps = con.prepareStatement(query);

			ps.setDate(1, TimeUtils.convertDateToSqlDate(period.getDateFrom()));
			ps.setDate(2, TimeUtils.convertDateToSqlDate(period.getDateTo()));

			rs = ps.executeQuery();

			while(rs.next())
			{
				// Dependent rows add into the same summa, so the table total covers the contract
				// and all its dependents.
				summa = summa.add(rs.getBigDecimal(4));

				Element row = createElement(data, "row");
				row.setAttribute("contract", rs.getString(1));
				row.setAttribute("date", TimeUtils.formatDate(rs.getDate(2)));
				row.setAttribute("type", rs.getString(3));
				row.setAttribute("summa", Utils.formatBigDecimalSumm(rs.getBigDecimal(4)));
			}

			rs.close();
			ps.close();
		}

		table.setAttribute("summa", Utils.formatBigDecimalSumm(summa));
	}
	/**
	 * Ответ имеет вид:
	 * <pre>
	 * &lt;table summa="общая сумма" &gt;
	 * 		&lt;data&gt;&lt;row f0="ид платежа" f1="0 - тип редактируемый, 1 - нет" f2="дата" f3="сумма" f4="название операции" f5="комментарий" f6="изменен" f7="пользователь" /&gt;&lt;/data&gt;
	 * &lt;/table&gt;
	 * &lt;sub_table&gt;&lt;data&gt;&lt;row contract="договор" date="дата" type="тип" summa="сумма" /&gt;&lt;/data&gt;&lt;/sub_table&gt;
	 * </pre>
	 * @param period
	 * @param contractManager
	 * @throws SQLException
	 */
	protected void balancePayments(Period period, ContractManager contractManager) throws SQLException
	{
		balancePayments(rootNode, period, contractManager);
	}

	protected void balancePayments(Element rootNode, Period period, ContractManager contractManager) throws SQLException
	{
		Element table = createElement(rootNode, "table");
		Element data = createElement(table, "data");

		BigDecimal summa = BigDecimal.ZERO;

		// A DOMException or BGException raised anywhere in this block is printed and not rethrown.
		// The table still receives the summa accumulated up to that point.
		try {
			PaymentDao paymentDao = new PaymentDao(con);
			Holder<BigDecimal> h = new Holder<>();
			// Mode 1 returns the contract's payments and sets h to their total.
			List<Payment> list = paymentDao.getPaymentList(cid, period, 1, h);
			Directory<PaymentType> paymentDirectory = context.getDirectory(PaymentType.class, mid, true);
			Directory<UserInfo> userDirectory = context.getDirectory(UserInfo.class, mid, true);

			for(Payment p : list)
			{
				Element row = createElement(data, "row");
				row.setAttribute("f0", Integer.toString(p.getId()));
				// The payment type is looked up by id for the editable flag and the title. A blank
				// title is shown as '<пусто>'.
				row.setAttribute("f1", paymentDirectory.get(p.getTypeId()).getEditable() ? "0" : "1");
				row.setAttribute("f2", TimeUtils.formatDate(p.getDate()));
				row.setAttribute("f3", Utils.formatBigDecimalSumm(p.getSum()));
				row.setAttribute("f4", Utils.isBlankString(paymentDirectory.get(p.getTypeId()).getTitle()) ? "<пусто>" : paymentDirectory.get(p.getTypeId()).getTitle());
				row.setAttribute("f5", p.getComment());
				row.setAttribute("f6", TimeUtils.formatFullDate(p.getTimeChange()));
				UserInfo user = userDirectory.get(p.getUserId());
				if(user != null)
					row.setAttribute("f7", user.getName());
			}

			// The main total is added before the mode 3 call reuses h.
			summa = summa.add(h.value);

			ContractUtils contractUtils = new ContractUtils(con);

			List<Payment> subList = paymentDao.getPaymentList(cid, period, 3, h);

			// Unlike the other reports, the sub_table here depends on whether the mode 3 list is
			// non-empty, not on the contract's dependent list.
			if(subList.size() > 0)
			{
				Element subTable = createElement(rootNode, "sub_table");
				data = createElement(subTable, "data");

				for(Payment p : subList)
				{
					Element row = createElement(data, "row");
					row.setAttribute("contract", contractUtils.getContractTitle(p.getContractId(), false));
					row.setAttribute("date", TimeUtils.formatDate(p.getDate()));
					row.setAttribute("type", paymentDirectory.get(p.getTypeId()).getTitle());
					row.setAttribute("summa", Utils.formatBigDecimalSumm(p.getSum()));
				}

				summa = summa.add(h.value);
			}
		} catch (DOMException | BGException e) {
			e.printStackTrace();
		}

		table.setAttribute("summa", Utils.formatBigDecimalSumm(summa));

		// This runs after summa is set, so the finished table is part of what is passed to
		// ServerUtils.
		ServerUtils.prepareElementToSerialize(rootNode);
	}
}
