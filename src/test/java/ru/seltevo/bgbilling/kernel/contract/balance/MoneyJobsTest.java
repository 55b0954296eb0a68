/*
 * Drives the running server through its admin HTTP actions and its SOAP services, then checks
 * stored rows by direct SQL and answers by substring or regex. A class-level setup creates fresh
 * payment and charge types and writes the two transfer types into the kernel settings. Every test
 * then builds its own contract with contract(), so the tests share only those four type ids and
 * the months M1 and M2. Money goes in through pay or the SOAP services, and effects the server
 * applies later are awaited by polling in waitFor rather than read once. ok fails the test on any
 * error status, so calls that are meant to fail go through admin or soap directly.
 */
package ru.seltevo.bgbilling.kernel.contract.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import seltevo.billing.server.ServerTestBase;

/**
 * Money jobs: payments, charges, balance reports, transfer, credit limit, tariff plans and groups, personal tariff,
 * status history, and the balance/payment/charge/reserve/status-monitor SOAP services, on the running server.
 */
public class MoneyJobsTest
	extends ServerTestBase
{
	/**
	 * BAL and MON are the operation namespaces that soap puts on the operation element, for the
	 * balance services and the status-monitor service.
	 */
	private static final String BAL = "http://common.balance.contract.kernel.bgbilling.seltevo.ru/";
	private static final String MON = "http://service.common.status.contract.kernel.bgbilling.seltevo.ru/";
	/**
	 * Format of the admin actions' date parameters; SOAP arguments use LocalDate's ISO text plus a
	 * time instead, as in M2 + "T00:00:00".
	 */
	private static final DateTimeFormatter D = DateTimeFormatter.ofPattern( "dd.MM.yyyy" );

	/** First days of the month before last and of the last month: two past months for the money. */
	private static final LocalDate M1 = LocalDate.now().minusMonths( 2 ).withDayOfMonth( 1 );
	/**
	 * Both are computed once at class load, so every test of a run uses the same two months;
	 * M2.minusDays(1) is the last day of M1, and M2.plusMonths(1).minusDays(1) is the last day of
	 * M2.
	 */
	private static final LocalDate M2 = LocalDate.now().minusMonths( 1 ).withDayOfMonth( 1 );

	private static int cash, repair, transferIn, transferOut;

	/**
	 * The nanoTime suffix makes each title differ from the titles made by earlier runs against the
	 * same database.
	 */
	@BeforeClass
	public static void types()
		throws Exception
	{
		cash = paymentType( "Cash " + System.nanoTime() );
		transferIn = paymentType( "Transfer in " + System.nanoTime() );
		repair = chargeType( "Repair " + System.nanoTime() );
		transferOut = chargeType( "Transfer out " + System.nanoTime() );
		// The transfer action stores its payment and its charge with these two types; the transfer
		// test checks the pt of both rows against them.
		kernelConfig( "transfer.payment.type=" + transferIn + "\ntransfer.charge.type=" + transferOut );
	}

	// Two payments and a charge over two months; the balance is computed and the reports read it back
	@Test
	public void paymentsAndChargeMakeTheBalanceAndTheReportsShowIt()
		throws Exception
	{
		int cid = contract( 1 );
		pay( cid, M1.plusDays( 14 ), "500" );
		pay( cid, M2.plusDays( 9 ), "300" );
		ok( "module=contract&action=UpdateContractCharge&id=0&cid=" + cid + "&pt=" + repair + "&date=" + M2.plusDays( 19 ).format( D ) + "&summa=1000&comment=repair" );
		// For M2 the row must hold 500 in summa1 (the M1 payment carried in), 300 in summa2 (the
		// M2 payment) and 1000 in summa4 (the charge); CONCAT joins the three columns so that one
		// assertEquals checks them all.
		assertEquals( "500.00000|300.00000|1000.00000", value( "SELECT CONCAT(summa1,'|',summa2,'|',summa4) FROM contract_balance WHERE cid=" + cid
			+ " AND yy=" + M2.getYear() + " AND mm=" + M2.getMonthValue() ) );
		// The period runs from the first day of M1 to the last day of M2, so it covers both
		// payments and the charge.
		String period = "&cid=" + cid + "&date1=" + M1.format( D ) + "&date2=" + M2.plusMonths( 1 ).minusDays( 1 ).format( D );
		// Worked out: 500 + 300 − 1000 = −200 outgoing balance; the payments report totals 500 +
		// 300 = 800, the charges report 1000, and the free sum is also −200.
		assertTrue( ok( "module=contract&action=ContractBalanceGeneral" + period ).contains( "output_balance=\"-200.00\"" ) );
		assertTrue( ok( "module=contract&action=ContractPayments" + period ).contains( "summa=\"800.00\"" ) );
		assertTrue( ok( "module=contract&action=ContractCharges" + period ).contains( "summa=\"1000.00\"" ) );
		assertTrue( ok( "module=contract&action=GetContractFreeSumma&cid=" + cid ).contains( "amount=\"-200.00\"" ) );
		// The CSV export must carry −200.00 on its month-end outgoing balance row.
		assertTrue( admin( "module=contract&action=ContractBalanceAll&output=csv&ct=html" + period ).contains( "Исходящий остаток на конец месяца;-200.00" ) );
	}

	// A payment whose operator is gone from the user table is still listed by the payments report
	@Test
	public void paymentOfAnUnknownOperatorIsListed()
		throws Exception
	{
		int cid = contract( 1 );
		// Inserted straight into the table, bypassing the server, with operator id 999999, which
		// the test takes to match no user; it is dated within M2 so the period below covers it.
		insert( "INSERT INTO contract_payment (dt, cid, pt, uid, summa, comment) VALUES ('" + M2.plusDays( 2 ) + "', " + cid + ", " + cash + ", 999999, 70, 'gone')" );
		String period = "&cid=" + cid + "&date1=" + M2.format( D ) + "&date2=" + M2.plusMonths( 1 ).minusDays( 1 ).format( D );
		String answer = ok( "module=contract&action=ContractPayments" + period );
		// The report is expected to put the payment comment in the f5 attribute.
		assertTrue( answer, answer.contains( "f5=\"gone\"" ) && answer.contains( "summa=\"70.00\"" ) );
	}

	// The deprecated single-record edit: read, change (the balance follows), delete
	@Test
	public void singlePaymentIsReadChangedAndDeleted()
		throws Exception
	{
		int cid = contract( 1 );
		int id = pay( cid, M2.plusDays( 1 ), "100" );
		assertTrue( ok( "module=contract&action=ContractPayment&id=" + id ).contains( "summa=\"100.00\"" ) );
		// Same id, same month, new sum 70, so the M2 balance row must change from 100 to 70.
		ok( "module=contract&action=UpdateContractPayment&id=" + id + "&cid=" + cid + "&pt=" + cash + "&date=" + M2.plusDays( 1 ).format( D ) + "&summa=70" );
		assertEquals( "70.00000", value( "SELECT summa2 FROM contract_balance WHERE cid=" + cid + " AND mm=" + M2.getMonthValue() ) );
		ok( "module=contract&action=DeleteContractPayment&id=" + id );
		assertEquals( "0", value( "SELECT COUNT(*) FROM contract_payment WHERE id=" + id ) );
		// value returns null when there is no row, so this also proves the M2 row stays, with a
		// zero sum, after its only payment is deleted.
		assertEquals( "0.00000", value( "SELECT summa2 FROM contract_balance WHERE cid=" + cid + " AND mm=" + M2.getMonthValue() ) );
	}

	// The harmless mistake: a payment without a date is refused and nothing is stored
	@Test
	public void paymentWithoutDateIsRefused()
		throws Exception
	{
		int cid = contract( 1 );
		// admin is called rather than ok because an error answer is the expected result; the count
		// then proves nothing was stored for the contract.
		assertTrue( admin( "module=contract&action=UpdateContractPayment&id=0&cid=" + cid + "&pt=" + cash + "&summa=10" ).contains( "status=\"error\"" ) );
		assertEquals( "0", value( "SELECT COUNT(*) FROM contract_payment WHERE cid=" + cid ) );
	}

	// Money moves as a charge on the source and a payment on the target; an unknown target stores nothing
	@Test
	public void transferMovesMoneyAndUnknownTargetStoresNothing()
		throws Exception
	{
		int from = contract( 1 ), to = contract( 1 );
		String date = LocalDate.now().format( D );
		// distribution is "targetId:sum": 150 moves from the first contract to the second, dated
		// today.
		ok( "module=contract&action=ContractBalanceTransfer&cid=" + from + "&date=" + date + "&distribution=" + to + ":150" );
		assertEquals( "150.00|" + transferIn, value( "SELECT CONCAT(summa,'|',pt) FROM contract_payment WHERE cid=" + to ) );
		assertEquals( "150.00|" + transferOut, value( "SELECT CONCAT(summa,'|',pt) FROM contract_charge WHERE cid=" + from ) );
		assertTrue( admin( "module=contract&action=ContractBalanceTransfer&cid=" + from + "&date=" + date + "&distribution=999999:10" ).contains( "status=\"error\"" ) );
		// The charge count stays at 1, so the refused transfer to an unknown target left no second
		// charge on the source.
		assertEquals( "1", value( "SELECT COUNT(*) FROM contract_charge WHERE cid=" + from ) );
	}

	// Limit change and its log, a temporary change with its restore task, the task deleted
	@Test
	public void limitChangeIsLoggedAndTemporaryChangeHasATask()
		throws Exception
	{
		int cid = contract( 1 );
		ok( "module=contract&action=UpdateContractLimit&cid=" + cid + "&value=-500&comment=trust" );
		// The temporary change adds 100 to the limit for a period of 10: −500 + 100 = −400 in
		// closesumma, with one log row for each of the two changes.
		ok( "module=contract&action=UpdateContractLimitPeriod&cid=" + cid + "&limit=100&period=10&comment=lower" );
		assertEquals( "-400.00", value( "SELECT closesumma FROM contract WHERE id=" + cid ) );
		assertEquals( "2", value( "SELECT COUNT(*) FROM log_contract_limit WHERE cid=" + cid ) );
		String page = ok( "module=contract&action=ContractLimit&cid=" + cid );
		assertTrue( page, page.contains( "limitValue=\"-400.00\"" ) && page.contains( "comment=\"trust\"" ) );
		// The temporary change is expected to leave exactly one contract_limit_period row, its
		// restore task, whose id the delete action needs.
		String task = value( "SELECT id FROM contract_limit_period WHERE cid=" + cid );
		ok( "module=contract&action=LimitChangeTaskDelete&cid=" + cid + "&id=" + task );
		assertEquals( "0", value( "SELECT COUNT(*) FROM contract_limit_period WHERE cid=" + cid ) );
	}

	// Two tariff plans one after the other; a period ending before it starts is refused
	@Test
	public void tariffPlansInOrder()
		throws Exception
	{
		int cid = contract( 1 );
		int tp1 = tariffPlan(), tp2 = tariffPlan();
		// tp1 runs from the first day of M1 to the last day of M1 and tp2 starts open-ended on the
		// first day of M2, so the two periods meet without overlap.
		ok( "module=contract&action=UpdateContractTariffPlan&id=0&cid=" + cid + "&tpid=" + tp1 + "&date1=" + M1.format( D ) + "&date2=" + M2.minusDays( 1 ).format( D ) + "&comment=first" );
		ok( "module=contract&action=UpdateContractTariffPlan&id=0&cid=" + cid + "&tpid=" + tp2 + "&date1=" + M2.format( D ) + "&comment=second" );
		String list = ok( "module=contract&action=ContractTariffPlans&cid=" + cid );
		// tp1 must be listed before tp2, and the open-ended period must be printed as its start
		// date followed by " - ...".
		assertTrue( list, list.indexOf( "tpid=\"" + tp1 + "\"" ) < list.indexOf( "tpid=\"" + tp2 + "\"" ) && list.contains( M2.format( D ) + " - ..." ) );
		// date2 lies before date1 here, so the action must answer with an error.
		assertTrue( admin( "module=contract&action=UpdateContractTariffPlan&id=0&cid=" + cid + "&tpid=" + tp1 + "&date1=" + M2.format( D ) + "&date2=" + M1.format( D ) ).contains( "status=\"error\"" ) );
		// tp2's row is found by its tpid; after the delete only tp1's row remains.
		ok( "module=contract&action=DeleteContractTariffPlan&cid=" + cid + "&id=" + value( "SELECT id FROM contract_tariff WHERE cid=" + cid + " AND tpid=" + tp2 ) );
		assertEquals( "1", value( "SELECT COUNT(*) FROM contract_tariff WHERE cid=" + cid ) );
	}

	// Tariff group of a contract
	@Test
	public void tariffGroupIsAddedChangedAndDeleted()
		throws Exception
	{
		int cid = contract( 1 );
		int gid = insert( "INSERT INTO tariff_group(title) VALUES ('Group " + System.nanoTime() + "')" );
		// id=new creates the row; the next call finds it by its real id and closes its period at
		// the first day of M2.
		ok( "module=contract&action=UpdateContractTariffGroup&id=new&cid=" + cid + "&tariff_group=" + gid + "&date1=" + M1.format( D ) + "&comment=g" );
		String id = value( "SELECT id FROM contract_tariff_group WHERE cid=" + cid );
		ok( "module=contract&action=UpdateContractTariffGroup&id=" + id + "&cid=" + cid + "&tariff_group=" + gid + "&date1=" + M1.format( D ) + "&date2=" + M2.format( D ) + "&comment=g2" );
		assertTrue( ok( "module=contract&action=ContractTariffGroupTable&cid=" + cid ).contains( M1.format( D ) + " - " + M2.format( D ) ) );
		ok( "module=contract&action=DeleteContractTariffGroup&cid=" + cid + "&id=" + id );
		assertEquals( "0", value( "SELECT COUNT(*) FROM contract_tariff_group WHERE cid=" + cid ) );
	}

	// Personal tariff (its own tree)
	@Test
	public void personalTariffGetsATree()
		throws Exception
	{
		int cid = contract( 1 );
		ok( "module=contract.tariff&action=UpdatePersonalTariff&id=0&cid=" + cid + "&title=Special&pos=1&date1=" + M2.format( D ) );
		String id = value( "SELECT id FROM contract_tree_link WHERE cid=" + cid );
		// A tree_id other than "0" shows the personal tariff got a tree of its own.
		assertFalse( "0".equals( value( "SELECT tree_id FROM contract_tree_link WHERE id=" + id ) ) );
		assertTrue( ok( "module=contract.tariff&action=GetPersonalTariff&cid=" + cid + "&id=" + id ).contains( "title=\"Special\"" ) );
		ok( "module=contract.tariff&action=DeletePersonalTariff&cid=" + cid + "&id=" + id );
		assertEquals( "0", value( "SELECT COUNT(*) FROM contract_tree_link WHERE cid=" + cid ) );
	}

	// A credit contract below its limit is found by the debtor monitor and switched off; a payment opens it again
	@Test
	public void debtorIsSwitchedOffAndPaymentOpensItAgain()
		throws Exception
	{
		// Mode 0 makes a credit contract.
		int cid = contract( 0 );
		pay( cid, M2.plusDays( 1 ), "100" );
		// Worked out: the 100 payment in M2 and this 300 charge dated today leave 100 − 300 =
		// −200.
		soap( "kernel.contract.balance/ChargeService", BAL, "chargeUpdate", "<charge id='0' contractId='" + cid + "' date='" + LocalDate.now() + "T00:00:00' sum='300' typeId='" + repair + "' userId='0'><comment>c</comment></charge>" );
		String monitor = "kernel.contract.status/ContractStatusMonitorService";
		// Called before contractSearch, which must then find this contract with the charge already
		// counted.
		soap( monitor, MON, "createBalanceDump", "" );
		String found = soap( monitor, MON, "contractSearch", "<mode>0</mode><statusPeriod>0</statusPeriod><statusPeriodUnit>day</statusPeriodUnit><status>0</status>"
			+ "<subContract>0</subContract><saldoAccountMonths>0</saldoAccountMonths><saldoAcconuntsMore>0</saldoAcconuntsMore><serviceMaxVal>-1</serviceMaxVal>"
			+ "<balanceLimit>1</balanceLimit><balancePrevLimit>0</balancePrevLimit>" );
		assertTrue( found, found.contains( "<cid>" + cid + "</cid>" ) );
		// Status 2 from today, with the comment the status log must later show.
		soap( monitor, MON, "changeContractStatus", "<cids>" + cid + "</cids><statusId>2</statusId><dateFrom>" + LocalDate.now() + "T00:00:00</dateFrom><comment>debtor</comment>" );
		assertEquals( "2", value( "SELECT status FROM contract WHERE id=" + cid ) );
		// Payments now total 100 + 250 = 350 against 300 of charges, +50; the server itself moves
		// the contract back to status 0, so the test waits for that status in the log.
		pay( cid, LocalDate.now(), "250" );
		// the status log row is written after the contract's status is committed
		waitFor( "SELECT COUNT(*) > 0 FROM contract_status_log WHERE status=0 AND cid=" + cid, "1" );
		assertEquals( "0", value( "SELECT status FROM contract WHERE id=" + cid ) );
		String log = ok( "module=contract.status&action=ContractStatusLog&cid=" + cid );
		// The log must hold the debtor comment, the title of status 2 and the title of status 0.
		assertTrue( log, log.contains( "comment=\"debtor\"" ) && log.contains( "status=\"Отключен\"" ) && log.contains( "status=\"Активен\"" ) );
		assertTrue( ok( "module=contract.status&action=ContractStatusTable&cid=" + cid ).contains( "status=\"Активен\"" ) );
		// The title shown in the log for status 2 must also appear in the list of manual statuses.
		assertTrue( ok( "module=contract.status&action=StatusList&onlyManual=1" ).contains( "title=\"Отключен\"" ) );
	}

	// Balance over SOAP, and the printable form through the XSL
	@Test
	public void balanceServiceAndPrintableForm()
		throws Exception
	{
		int cid = contract( 1 );
		pay( cid, M2.plusDays( 2 ), "40" );
		String s = "kernel.contract.balance/BalanceService";
		// M2's balance reports the 40 payment with five decimals.
		assertTrue( soap( s, BAL, "contractBalanceGet", "<contractId>" + cid + "</contractId><year>" + M2.getYear() + "</year><month>" + M2.getMonthValue() + "</month>" )
			.contains( "payments=\"40.00000\"" ) );
		String period = "<period dateFrom='" + M1 + "T00:00:00' dateTo='" + M2.plusMonths( 1 ).minusDays( 1 ) + "T00:00:00'/>";
		assertTrue( soap( s, BAL, "balanceDetailList", "<contractId>" + cid + "</contractId>" + period + "<available>false</available>" ).contains( "sum=\"40.00\"" ) );
		// getDataSource returns the CSV as Base64 inside <data>; the MIME decoder accepts line
		// breaks inside the encoded text, which the basic decoder rejects.
		Matcher m = Pattern.compile( "<data>([^<]+)</data>" ).matcher( soap( s, BAL, "getDataSource", "<type>csv</type><mode>3</mode><cid>" + cid + "</cid>" + period ) );
		assertTrue( m.find() );
		assertTrue( new String( Base64.getMimeDecoder().decode( m.group( 1 ) ), StandardCharsets.UTF_8 ).contains( ";40.00;0.00;0.00;40.00" ) );
		// the accounts of a period from the 15th to the 10th of the next month: both months, summed exactly
		try( Connection con = db(); Statement st = con.createStatement() )
		{
			// Two account rows written directly: 0.1 in M1 and 0.2 in M2, for service id 1.
			st.executeUpdate( "INSERT INTO contract_account (cid, sid, yy, mm, summa) VALUES (" + cid + ", 1, " + M1.getYear() + ", " + M1.getMonthValue() + ", 0.1), ("
				+ cid + ", 1, " + M2.getYear() + ", " + M2.getMonthValue() + ", 0.2)" );
		}
		// The period from the 15th of M1 to the 10th of M2 touches both months, so the total is
		// 0.1 + 0.2; as doubles that would be 0.30000000000000004, so the text "0.3" checks an
		// exact decimal sum.
		assertTrue( soap( s, BAL, "contractAccountList", "<contractId>" + cid + "</contractId><period dateFrom='" + M1.plusDays( 14 ) + "T00:00:00' dateTo='"
			+ M2.plusDays( 9 ) + "T00:00:00'/><members>1</members>" ).contains( "<holderTotalSum>0.3</holderTotalSum>" ) );
	}

	// Payments and payment types over SOAP; a type in use cannot be deleted
	@Test
	public void paymentServiceAndTypes()
		throws Exception
	{
		int cid = contract( 1 );
		String s = "kernel.contract.balance/PaymentService";
		// ret pulls the <return> text, here the id of the new payment.
		String id = ret( soap( s, BAL, "paymentUpdate", "<payment id='0' contractId='" + cid + "' date='" + M2 + "T00:00:00' sum='75' typeId='" + cash + "' userId='0'><comment>soap</comment></payment>" ) );
		assertTrue( soap( s, BAL, "paymentGet", "<paymentId>" + id + "</paymentId>" ).contains( "sum=\"75.00\"" ) );
		// The total is expected as plain 75, without decimal zeros.
		assertTrue( soap( s, BAL, "paymentList", "<contractId>" + cid + "</contractId><members>1</members>" ).contains( "<holderTotalSum>75</holderTotalSum>" ) );
		// kopeck payments total exactly
		int cid2 = contract( 1 );
		soap( s, BAL, "paymentUpdate", "<payment id='0' contractId='" + cid2 + "' date='" + M2 + "T00:00:00' sum='0.1' typeId='" + cash + "' userId='0'/>" );
		soap( s, BAL, "paymentUpdate", "<payment id='0' contractId='" + cid2 + "' date='" + M2 + "T00:00:00' sum='0.2' typeId='" + cash + "' userId='0'/>" );
		assertTrue( soap( s, BAL, "paymentList", "<contractId>" + cid2 + "</contractId><members>1</members>" ).contains( "<holderTotalSum>0.3</holderTotalSum>" ) );
		// cash is used by payments, so deleting it must give a SOAP fault.
		assertTrue( soap( s, BAL, "paymentTypeDelete", "<paymentTypeId>" + cash + "</paymentTypeId>" ).contains( "Fault" ) );
		// a type sent without its parent is refused as a wrong argument (not a NullPointerException)
		assertTrue( soap( s, BAL, "paymentTypeUpdate", "<paymentType id='0' title='NoParent' type='0' editable='true'/>" ).contains( "BGIllegalArgumentException" ) );
		// A type 1 entry titled Group, used below as the parent that the leaf is moved under.
		int group = Integer.parseInt( ret( soap( s, BAL, "paymentTypeUpdate", "<paymentType id='0' title='Group' type='1' editable='true' parentId='0'/>" ) ) );
		int leaf = paymentType( "Leaf " + System.nanoTime() );
		soap( s, BAL, "paymentTypeMove", "<paymentTypeId>" + group + "</paymentTypeId><idList>" + leaf + "</idList>" );
		// The up column holds the parent id, so after the move it must equal group; the payment
		// tree must then report the same parent.
		assertEquals( "" + group, value( "SELECT up FROM contract_payment_types WHERE id=" + leaf ) );
		assertTrue( soap( "kernel.contract.balance/PaymentAndChargeService", BAL, "getPaymentTree", "<arg0>0</arg0>" ).contains( "id=\"" + leaf + "\" parentId=\"" + group + "\"" ) );
		soap( s, BAL, "paymentDelete", "<paymentId>" + id + "</paymentId>" );
		// Deleting the only 75 payment brings the M2 payments column back to zero.
		assertEquals( "0.00000", value( "SELECT summa2 FROM contract_balance WHERE cid=" + cid + " AND mm=" + M2.getMonthValue() ) );
	}

	// Charges and charge types over SOAP; a charge without a date is refused
	@Test
	public void chargeServiceAndTypes()
		throws Exception
	{
		int cid = contract( 1 );
		String s = "kernel.contract.balance/ChargeService";
		// No date attribute, so the service must answer with a fault.
		assertTrue( soap( s, BAL, "chargeUpdate", "<charge id='0' contractId='" + cid + "' sum='5' typeId='" + repair + "' userId='0'/>" ).contains( "Fault" ) );
		String id = ret( soap( s, BAL, "chargeUpdate", "<charge id='0' contractId='" + cid + "' date='" + M2 + "T00:00:00' sum='25' typeId='" + repair + "' userId='0'/>" ) );
		assertTrue( soap( s, BAL, "chargeList", "<contractId>" + cid + "</contractId><type>0</type><members>1</members>" ).contains( "<holderTotalSum>25</holderTotalSum>" ) );
		// summa4 is the charges column of the month, as in the first test.
		assertEquals( "25.00000", value( "SELECT summa4 FROM contract_balance WHERE cid=" + cid + " AND mm=" + M2.getMonthValue() ) );
		assertTrue( soap( s, BAL, "chargeTypeTree", "<editable>0</editable><isPayback>false</isPayback><showEmptyRoot>false</showEmptyRoot>" ).contains( "id=\"" + repair + "\"" ) );
		soap( s, BAL, "chargeDelete", "<chargeId>" + id + "</chargeId>" );
		assertEquals( "0", value( "SELECT COUNT(*) FROM contract_charge WHERE id=" + id ) );
	}

	// A new reserve type answers its id; a reserve with an end date gets its closing job; closing a reserve lowers the reserved sum
	@Test
	public void reservesAndTheirJob()
		throws Exception
	{
		int cid = contract( 1 );
		String s = "kernel.contract.balance/ReserveService";
		// The new reserve type's returned id must equal the largest id in the types table.
		String type = ret( soap( s, BAL, "reserveTypeUpdate", "<reserveType id='0' title='Hold' used='true'/>" ) );
		assertEquals( value( "SELECT MAX(id) FROM contract_reserve_types" ), type );
		String end = LocalDate.now().plusDays( 5 ) + "T00:00:00";
		// Only r1 has an end date, five days ahead, so only r1 should get a closing job; r2 has no
		// period at all.
		String r1 = ret( soap( s, BAL, "updateReserve", "<reserve contractId='" + cid + "' typeId='" + type + "' sum='40' comment='a'><period dateTo='" + end + "'/></reserve>" ) );
		String r2 = ret( soap( s, BAL, "updateReserve", "<reserve contractId='" + cid + "' typeId='" + type + "' sum='30' comment='b'/>" ) );
		// Worked out: 40 + 30 = 70.
		assertEquals( "70.00", ret( soap( s, BAL, "reserveSum", "<contractId>" + cid + "</contractId>" ) ) );
		// The newest reserve_job row must name r1.
		assertTrue( value( "SELECT params FROM reserve_job ORDER BY id DESC LIMIT 1" ).contains( "reserveId=" + r1 ) );
		soap( s, BAL, "closeReserve", "<reserveId>" + r2 + "</reserveId>" );
		// Closing r2 removes its 30: 70 − 30 = 40.
		assertEquals( "40.00", ret( soap( s, BAL, "reserveSum", "<contractId>" + cid + "</contractId>" ) ) );
	}

	// The available sum of this month a year ago subtracts the reserves of that month's end, not today's
	@Test
	public void availableSumOfThisMonthLastYearSkipsTodaysReserve()
		throws Exception
	{
		// The first day of this month a year ago; the debit contract starts on that day and is
		// paid 100 on it.
		LocalDate m = LocalDate.now().minusYears( 1 ).withDayOfMonth( 1 );
		int cid = insert( "INSERT INTO contract(title, pswd, date1, mode, comment) VALUES ('money-" + System.nanoTime() + "', 'x', '" + m + "', 1, 'test')" );
		pay( cid, m, "100" );
		// Type 0, no period: the reserve is made now, not in that month.
		soap( "kernel.contract.balance/ReserveService", BAL, "updateReserve", "<reserve contractId='" + cid + "' typeId='0' sum='40' comment='r'/>" );
		String detail = ok( "module=contract&action=ContractBalanceDetail&availableSum=1&cid=" + cid + "&date1=" + m.format( D ) + "&date2=" + m.plusMonths( 1 ).minusDays( 1 ).format( D ) );
		// With availableSum=1 the month's outgoing balance must stay 100, not 100 − 40 = 60, since
		// the reserve is today's and not that month-end's.
		assertTrue( detail, detail.contains( "summa=\"100.00\" type=\"Исходящий остаток на конец месяца\"" ) );
	}

	// A payment through PaymentService reaches the runtime cache and the real-time balance: a closed (3) credit contract opens
	@Test
	public void soapPaymentOpensClosedCreditContract()
		throws Exception
	{
		// Credit contract; status 3 stands for closed, as the test's own comment states.
		int cid = contract( 0 );
		soap( "kernel.contract.status/ContractStatusMonitorService", MON, "changeContractStatus",
			"<cids>" + cid + "</cids><statusId>3</statusId><dateFrom>" + LocalDate.now() + "T00:00:00</dateFrom><comment>closed</comment>" );
		assertEquals( "3", value( "SELECT status FROM contract WHERE id=" + cid ) );
		soap( "kernel.contract.balance/PaymentService", BAL, "paymentUpdate",
			"<payment id='0' contractId='" + cid + "' date='" + LocalDate.now() + "T00:00:00' sum='10' typeId='" + cash + "' userId='0'/>" );
		// The status changes after the payment is accepted, so the test polls for 0 rather than
		// reading it once.
		waitFor( "SELECT status FROM contract WHERE id=" + cid, "0" );
	}

	// helpers

	private static String ok( String query )
		throws Exception
	{
		String answer = admin( query );
		// The failure message carries both the query and the answer.
		assertFalse( query + " -> " + answer, answer.contains( "status=\"error\"" ) );
		return answer;
	}

	/** A contract starting two months ago; mode 1 = debit, 0 = credit. */
	private static int contract( int mode )
		throws Exception
	{
		// The contract starts on the first day of M1, so money dated in M1 or M2 falls inside its
		// life; nanoTime keeps each title distinct.
		return insert( "INSERT INTO contract(title, pswd, date1, mode, comment) VALUES ('money-" + System.nanoTime() + "', 'x', '" + M1 + "', " + mode + ", 'test')" );
	}

	private static int pay( int cid, LocalDate date, String sum )
		throws Exception
	{
		String answer = ok( "module=contract&action=UpdateContractPayment&id=0&cid=" + cid + "&pt=" + cash + "&date=" + date.format( D ) + "&summa=" + sum );
		// Takes the first id="…" in the answer as the new payment's id.
		Matcher m = Pattern.compile( "id=\"(\\d+)\"" ).matcher( answer );
		assertTrue( answer, m.find() );
		return Integer.parseInt( m.group( 1 ) );
	}

	private static int tariffPlan()
		throws Exception
	{
		// Adds a plan with used=1 and reads the id from the tariffPlan element of the answer.
		Matcher m = Pattern.compile( "tariffPlan [^>]*id=\"(\\d+)\"" ).matcher( ok( "module=tariff&action=AddTariffPlan&used=1" ) );
		assertTrue( m.find() );
		return Integer.parseInt( m.group( 1 ) );
	}

	private static int paymentType( String title )
		throws Exception
	{
		// parentId is always sent, since the service refuses a type without it as a wrong
		// argument.
		return Integer.parseInt( ret( soap( "kernel.contract.balance/PaymentService", BAL, "paymentTypeUpdate",
			"<paymentType id='0' title='" + title + "' type='0' editable='true' parentId='0'/>" ) ) );
	}

	private static int chargeType( String title )
		throws Exception
	{
		return Integer.parseInt( ret( soap( "kernel.contract.balance/ChargeService", BAL, "chargeTypeUpdate",
			"<chargeType id='0' title='" + title + "' type='0' editable='true' parentId='0'/>" ) ) );
	}

	/** Adds lines to the active kernel settings (module_config of mid 0) and makes them active. */
	private static void kernelConfig( String lines )
		throws Exception
	{
		// IFNULL turns "no active config" into an empty string, so the newest active text, or
		// nothing, can have the new lines appended.
		String old = value( "SELECT IFNULL((SELECT config FROM module_config WHERE mid=0 AND active=1 ORDER BY id DESC LIMIT 1), '')" );
		// The whole text is URL-encoded because it holds newlines; the answer's first id is the
		// new config's id, which SetModuleConfig then activates.
		String answer = ok( "module=service&action=UpdateModuleConfig&mid=0&title=money&config=" + URLEncoder.encode( old + "\n" + lines, "UTF-8" ) );
		Matcher m = Pattern.compile( "id=\"(\\d+)\"" ).matcher( answer );
		assertTrue( answer, m.find() );
		ok( "module=service&action=SetModuleConfig&mid=0&config_id=" + m.group( 1 ) );
		// Waits one second after activation before the tests rely on the new settings.
		Thread.sleep( 1000 );
	}

	private static String soap( String path, String ns, String operation, String args )
		throws Exception
	{
		HttpURLConnection c = (HttpURLConnection)new URL( BASE + "executer/" + path ).openConnection();
		c.setDoOutput( true );
		c.setRequestMethod( "POST" );
		c.setRequestProperty( "Content-Type", "text/xml; charset=utf-8" );
		// Basic authorization is sent with the first request instead of waiting for a challenge.
		c.setRequestProperty( "Authorization", "Basic " + Base64.getEncoder().encodeToString( "admin:admin".getBytes( StandardCharsets.UTF_8 ) ) );
		try( OutputStream out = c.getOutputStream() )
		{
			// A SOAP 1.1 envelope; args is inserted as raw text, so callers must pass well-formed
			// XML whose values need no escaping.
			out.write( ( "<?xml version='1.0' encoding='UTF-8'?><S:Envelope xmlns:S='http://schemas.xmlsoap.org/soap/envelope/'><S:Body><ns:" + operation
				+ " xmlns:ns='" + ns + "'>" + args + "</ns:" + operation + "></S:Body></S:Envelope>" ).getBytes( StandardCharsets.UTF_8 ) );
		}
		// For 400 and above, getInputStream throws an IOException, so the error stream is read and
		// the fault text returned, which lets tests look for "Fault".
		return new String( ( c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream() ).readAllBytes(), StandardCharsets.UTF_8 );
	}

	private static String ret( String answer )
	{
		// [^<]* also matches an empty return; only the first <return> is used.
		Matcher m = Pattern.compile( "<return>([^<]*)</return>" ).matcher( answer );
		assertTrue( answer, m.find() );
		return m.group( 1 );
	}

	private static String value( String sql )
		throws Exception
	{
		try( Connection con = db(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery( sql ) )
		{
			// Only the first column of the first row is read; null when there are no rows, so an
			// assertEquals against a string then fails.
			return rs.next() ? rs.getString( 1 ) : null;
		}
	}

	private static int insert( String sql )
		throws Exception
	{
		// The generated key of the first inserted row is returned, so a caller gets the new row's
		// id.
		try( Connection con = db(); PreparedStatement ps = con.prepareStatement( sql, Statement.RETURN_GENERATED_KEYS ) )
		{
			ps.executeUpdate();
			ResultSet rs = ps.getGeneratedKeys();
			rs.next();
			return rs.getInt( 1 );
		}
	}

	private static void waitFor( String sql, String expected )
		throws Exception
	{
		// The deadline is 10 seconds, checked every 200 ms; the final assertEquals reports the
		// last value read, with the query as message.
		long until = System.currentTimeMillis() + 10000;
		while( !expected.equals( value( sql ) ) && System.currentTimeMillis() < until )
		{
			Thread.sleep( 200 );
		}
		assertEquals( sql, expected, value( sql ) );
	}
}
