/*
 * Builds the monthly balance page for a contract as XML: loadData reads the requested month and
 * year, the contract, its payments, charges and account changes, and the incoming balance, summing
 * each group into a field, and doAction then writes these lists and totals under rootNode.
 * Dependent subcontracts named in the contract's depend-sub list are included in the payment,
 * charge and account queries. doAction calls loadData first, so the fields it reads have been set
 * by the time the XML is built.
 */
package seltevo.billing.server.contract.action.web;

import seltevo.billing.common.KernelConst;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ActionConType;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentTypeDao;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractWebMessagesEvent;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

/**
 *    Список начислений и платежей в данном месяце.
 *
 */
@ActionConType(2)
public class ActionShowBalance extends ActionBase
{
	/**
	 * Month as a 1-based number, matching the default loadData gives it, and year; both stay -1
	 * until loadData reads them.
	 */
	protected int mm = -1;
	protected int yy = -1;
	
	/**
	 * Running totals filled by loadData: summa1 is the incoming balance, summa2 payments, summa3
	 * account changes and summa4 charges. They start at zero and are only ever added to, so one
	 * instance holds the sums of one load.
	 */
	protected BigDecimal summa1 = BigDecimal.ZERO;
	protected BigDecimal summa2 = BigDecimal.ZERO;
	protected BigDecimal summa3 = BigDecimal.ZERO;
	protected BigDecimal summa4 = BigDecimal.ZERO;

	protected ContractManager cm = null;
	protected Contract contract = null;

	protected List<Payment> paymentList = null;
	protected Map<Integer, PaymentType> paymentTypeMap = null;

	/**
	 * Rows of [title, value] for charges and account changes; loadData replaces both lists with
	 * fresh ones before filling them.
	 */
	protected List<String[]> chargeList = new ArrayList<String[]>();
	protected List<String[]> accountList = new ArrayList<String[]>();
	
	/**
	 * Event sent to EventProcessor in loadData; doAction reads its messages for the page.
	 */
	protected ContractWebMessagesEvent event;

	@Override
	public void doAction() throws BGMessageException
	{
		loadData();

		/*
		 *  формирование XMl
		 */

		rootNode
				.setAttribute(
						"status",
						""
								);

		// Echoing month and year shows which period the lists cover, including the defaults used
		// when no parameters were sent.
		Element dateNode = createElement(rootNode, "date");
		dateNode.setAttribute("month", String.valueOf(mm));
		dateNode.setAttribute("year", String.valueOf(yy));

		Element balanceNode = createElement(rootNode, "balance");
		Element paymentNode;
		Element accountsNode = createElement(balanceNode, "accounts");
		Element paymentsNode = createElement(balanceNode, "payments");
		Element chargesNode = createElement(balanceNode, "charges");
		
		for( Payment payment : paymentList ) {
			paymentNode = createElement(paymentsNode, "payment");
			// Title is the payment date as dd.MM.yyyy, a space, the type title from
			// paymentTypeMap, then the comment as "( note )" when not empty, e.g. a date then "
			// Cash( note )". The lookup relies on loadData having loaded every type id found in
			// paymentList.
			paymentNode.setAttribute("title", new StringBuilder( TimeUtils.format(payment.getDate(), "dd.MM.yyyy") ).append(" ").append( paymentTypeMap.get( payment.getTypeId() ).getTitle() ).append((Utils.notEmptyString(payment.getComment()) ? "( ".concat(payment.getComment()).concat(" )" ) : "")).toString());
			paymentNode.setAttribute("value", payment.getSum().toPlainString());
		}
		
		Element chargeNode;
		for( String[] chr : chargeList )
		{
			chargeNode = createElement(chargesNode, "charge");
			chargeNode.setAttribute("title", chr[0]);
			chargeNode.setAttribute("value", chr[1]);
		}
		
		Element accountNode;
		for( String[] acc : accountList )
		{
			accountNode = createElement(accountsNode, "account");
			accountNode.setAttribute("title", acc[0]);
			accountNode.setAttribute("value", acc[1]);
		}

		balanceNode.setAttribute("summa1", Utils.formatBigDecimalSumm(summa1));
		balanceNode.setAttribute("summa2", Utils.formatBigDecimalSumm(summa2));
		balanceNode.setAttribute("summa3", Utils.formatBigDecimalSumm(summa3));
		balanceNode.setAttribute("summa4", Utils.formatBigDecimalSumm(summa4));

		// исходящий баланс
		BigDecimal summa5 = summa1.add(summa2).subtract(summa3).subtract(summa4);
		// Outgoing balance is incoming plus payments minus account changes minus charges; e.g. 100
		// + 50 - 30 - 20 = 100.
		balanceNode.setAttribute("summa5", Utils.formatBigDecimalSumm(summa5));
		
		// кредитный лимит
		balanceNode.setAttribute("limit",
				Utils.formatBigDecimalSumm(contract.getBalanceLimit()));

		// признак наличия независимых субсчетов
		if (cm.getSubContracts(cid, KernelConst.SUB_MODE_INDEPEND_BALANCE).size() > 0)
		{
			// Set only when at least one subcontract with independent balance exists; otherwise
			// the attribute is absent rather than "0".
			rootNode.setAttribute("has_independent_subs", "1");
		}
		
		final List<String> messages = event.getMessages();
		// The messages element is created only when the event returned at least one message.
		if(messages.size()>0)
		{
			Element nodeMessages = createElement(rootNode, "messages");
			
			for(String message : messages) {
				Element nodeMessage = createElement(nodeMessages, "message");
				nodeMessage.setAttribute("text", message);
			}			
		}
	}

	protected void loadData() throws BGMessageException
	{		
		Calendar nowDate = new GregorianCalendar();
		// Calendar.MONTH counts from 0, so +1 makes the default match the 1-based month parameter;
		// e.g. in March the default is 3.
		mm = getIntParameter("month", nowDate.get(Calendar.MONTH)+1);
		yy = getIntParameter("year", nowDate.get(Calendar.YEAR));
		
		cm = new ContractManager(con);
		contract=cm.getContractById(cid);
		
		List <Integer> cids = new ArrayList<Integer>();
		
		cids.add(cid);
		// Dependent subcontracts are reported together with this contract, so their ids join cids
		// and the payment, charge and account queries below cover them too.
		if (Utils.notBlankString(contract.getDependSubList()))
		{
			cids.addAll(Utils.toIntegerList(contract.getDependSubList()));
		}
		
		// The try closes balanceUtils on exit; any exception inside, SQL errors included, is
		// rethrown as a BGMessageException carrying only its localized message.
		try(BalanceUtils balanceUtils = new BalanceUtils(con))
		{
			// The period's start and end dates bound the incoming balance, the payments and the
			// charges below.
			Period period = new Period(yy, mm-1, 1, 32);
			
		   // входящий баланс
		   if (!contract.isDependSub()){
		   		// A contract that is itself a dependent subcontract keeps summa1 at zero; only
		   		// other contracts get an incoming balance at the period start.
		   		summa1 = balanceUtils.getBalanceSumma1(period.getDateFrom(), cid);
		   }
			
		   // платежи за текущий месяц
			paymentList = new PaymentDao(con).getPaymentList(cids, period, null);
			PaymentTypeDao paymentTypeManager = new PaymentTypeDao(con);
			
			List<Integer> ptids = new ArrayList<>();
			int ptid;
			// Collects distinct payment type ids so that one getTypeMapByIds call loads every type
			// doAction needs for titles, while summing payments into summa2.
			for( Payment payment : paymentList ) {
				ptid = payment.getTypeId();
				if( ! ptids.contains( ptid ) ) {
					ptids.add( ptid );
				}
				summa2 = summa2.add(payment.getSum());
			}
			paymentTypeMap = paymentTypeManager.getTypeMapByIds(ptids);
		    
			// начисления за текущий месяц
			String sql;
			PreparedStatement ps;
			// The cids are written into the SQL text, while the two date bounds are bound as
			// parameters.
			sql = new StringBuilder("SELECT t2.title, t1.summa, t1.dt, t1.comment FROM ")
				.append("contract_charge AS t1 ")
				.append("LEFT JOIN contract_charge_types AS t2 ON t1.pt=t2.id ")
				.append("WHERE t1.cid IN ( ").append(Utils.toString(cids)).append(" ) ")
				.append("AND t1.dt>=? AND t1.dt<? ")
				.append("ORDER BY t1.dt")
				.toString();
			ps = con.prepareStatement(sql);
			ps.setDate(1, TimeUtils.convertDateToSqlDate(period.getDateFrom()) );
			// The upper bound is the day after the period end with a strict "<", so charges dated
			// on the last day are still included.
			ps.setDate(2, TimeUtils.convertDateToSqlDate(TimeUtils.getNextDay(period.getDateTo())) );
			ResultSet rs = ps.executeQuery();
			String [] chr;
			BigDecimal summa;
			chargeList = new ArrayList<String[]>();
			while (rs.next())
			{
				chr = new String[2];
				summa = rs.getBigDecimal(2);
	
				// A charge whose type has no row in contract_charge_types gets a null title from
				// the LEFT JOIN, which format shows as "?".
				chr[0] = format(rs.getString(1), rs.getDate( 3 ), rs.getString( 4 ));
				chr[1] = String.valueOf(summa);
				
				chargeList.add(chr);
				summa4 = summa4.add(summa);
			}
			rs.close();
			ps.close();
	
			// изменения в счете за текущий месяц
			sql = new StringBuilder("SELECT t2.title, ROUND(t1.summa,2) FROM ")
				.append("contract_account AS t1 ")
				.append("LEFT JOIN service AS t2 ON t1.sid=t2.id ")
				.append("WHERE cid IN ( ").append(Utils.toString(cids)).append(" ) ")
				.append("AND mm=? AND yy=?")
				.toString();
			// Account changes are matched on the mm and yy columns rather than on the period
			// dates, and are rounded to two places in SQL.
			ps = con.prepareStatement(sql);
			ps.setInt(1, mm);
			ps.setInt(2, yy);
			rs = ps.executeQuery();
			String [] acc;
			String title;
			accountList = new ArrayList<String[]>();
			while (rs.next())
			{
				acc = new String[2];
				summa = rs.getBigDecimal(2);
				title = rs.getString(1);
				// "?" stands for a service id that has no matching row in service.
				acc[0] = title==null?"?":title;
				acc[1] = String.valueOf(summa);
	
				accountList.add(acc);
				summa3 = summa3.add(summa);
			}
			rs.close();
			ps.close();
				
			// The event is requested after all queries and inside the try, so a failure there also
			// surfaces as a BGMessageException.
			event = new ContractWebMessagesEvent(cid); 
			EventProcessor.getInstance().request(event);
		}
		catch(Exception e)
		{
		   throw new BGMessageException(e.getLocalizedMessage());
		}
	}	
	
	/**
	 * Uses the same layout as payment titles but with " (comment)": the date as dd.MM.yyyy, a
	 * space, the title or "?", and the comment only when it is non-empty.
	 */
	private String format( final String title, Date date, final String comment )
	{
		final StringBuilder sb = new StringBuilder(); 
		sb.append( TimeUtils.format(date, "dd.MM.yyyy") );
		sb.append( ' ' );
		sb.append( title == null ? "?" : title );
		if( ! Utils.isEmptyString( comment ) )
		{
			sb.append( " (" );
			sb.append( comment );
			sb.append( ')' );
		}
		return sb.toString();
	}
}
