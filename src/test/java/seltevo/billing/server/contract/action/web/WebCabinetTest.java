/*
 * Exercises the subscriber web cabinet end to end: a class fixture builds contracts, payments,
 * balances, tariffs, memos, notifications and kernel settings, then each test logs in over HTTP,
 * drives one webexecuter action and checks both the returned page and the database rows it
 * changed. Tests share the static contract and plan ids set once in the fixture and run in name
 * order, so earlier tests leave state that later ones rely on or avoid. For example, the
 * wrong-password test runs before the password change of B, and the distribution to B runs before
 * the limit test on A. The kernel configuration change made by the fixture is rolled back after
 * the last test.
 */
package seltevo.billing.server.contract.action.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;


/**
 * Subscriber cabinet jobs: webexecuter behind BGAuthFilter, tried as a subscriber with a session cookie,
 * the answer (HTML through main.xsl / webcontent.jsp, or ct=xml) and the rows read back. The fixture makes a credit super-contract
 * A with an independent sub-contract B, two months of payments, a tariff group of two plans, memos and notifications, and adds the
 * kernel settings the jobs need to the active kernel configuration (put back at the end).
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class WebCabinetTest
	extends WebTestBase
{
	/**
	 * Ids filled by the fixture and read by every test: a and b are the contracts created as A and
	 * B, and tpFrom and tpTo are the two plans of the tariff group, the first assigned to A and
	 * the second offered as the change target.
	 */
	protected static int a, b, tpFrom, tpTo;
	/**
	 * Fixed once per class run, so dates built in the fixture and compared in tests agree even if
	 * the run crosses midnight only between tests and not within one comparison.
	 */
	private static final LocalDate TODAY = LocalDate.now();

	@BeforeClass
	public static void fixture()
		throws Exception
	{
		// The server must be up before any row is written or any setting is pushed, since
		// configure and the HTTP logins below talk to it.
		startServer();
		u = unique( "" );
		a = contract( "A" + u, "11111", -1, 0, 1 );
		// B is created under A, which is what makes the menu link, the Super switch and the
		// distribution to a sub-contract possible.
		b = contract( "B" + u, "22222", a, 1, 0 );
		// Previous month, so the fixture can seed a two-month history that w01 reads back by month
		// and year.
		LocalDate last = TODAY.minusMonths( 1 );
		update( "INSERT INTO contract_payment_types (title, up, type, flag) VALUES (?, 0, 0, 0)", "Касса " + u );
		String pt = one( "SELECT id FROM contract_payment_types WHERE title=?", "Касса " + u );
		update( "INSERT INTO contract_charge_types (title, up, type, flag, payback) VALUES (?, 0, 0, 0, 0)", "Перенос " + u );
		String ct = one( "SELECT id FROM contract_charge_types WHERE title=?", "Перенос " + u );
		// 500 paid on the 5th of last month and 300 on the 1st of this month, both to A, with
		// comments that w01 looks for on the matching month page.
		update( "INSERT INTO contract_payment (dt, cid, pt, uid, summa, comment) VALUES (?, ?, ?, 1, 500, 'прошлый'), (?, ?, ?, 1, 300, 'текущий')",
			last.withDayOfMonth( 5 ).toString(), a, pt, TODAY.withDayOfMonth( 1 ).toString(), a, pt );
		// Balance rows that match the payments: last month opens at 0 with 500 paid, so this month
		// opens at 500 with 300 paid; w01 expects exactly these sums, formatted with two decimals.
		update( "INSERT INTO contract_balance (yy, mm, cid, summa1, summa2, summa3, summa4) VALUES (?, ?, ?, 0, 500, 0, 0), (?, ?, ?, 500, 300, 0, 0)",
			last.getYear(), last.getMonthValue(), a, TODAY.getYear(), TODAY.getMonthValue(), a );
		update( "INSERT INTO tariff_plan (title, actual, tree_id, gr, face, pattern) VALUES (?, 1, 0, 0, 0, ''), (?, 1, 0, 0, 0, '')", "Старый " + u, "Новый " + u );
		tpFrom = Integer.parseInt( one( "SELECT id FROM tariff_plan WHERE title=?", "Старый " + u ) );
		tpTo = Integer.parseInt( one( "SELECT id FROM tariff_plan WHERE title=?", "Новый " + u ) );
		update( "INSERT INTO tariff_group (title, tm, df, pos) VALUES (?, 3, 60, 0)", "Группа " + u );
		String tg = one( "SELECT id FROM tariff_group WHERE title=?", "Группа " + u );
		// Both plans join one group, which the tariff change in w05 needs: the target plan must be
		// reachable through a group linked to the contract.
		update( "INSERT INTO tariff_group_tariff (tgid, tpid) VALUES (?, ?), (?, ?)", tg, tpFrom, tg, tpTo );
		update( "INSERT INTO contract_tariff_group (cid, gid, date1, comment) VALUES (?, ?, '2026-01-01', '')", a, tg );
		update( "INSERT INTO contract_tariff (cid, tpid, date1, comment, pos, emid, eid, replaced_from) VALUES (?, ?, '2026-01-01', '', 0, 0, 0, 0)", a, tpFrom );
		update( "INSERT INTO contract_status (cid, status, date1, comment) VALUES (?, 0, '2026-01-01', '')", a );
		// One memo is visible and one is not, so w08 can check that the list shows only the first
		// and that opening the second by id is refused.
		update( "INSERT INTO contract_comment (cid, uid, subject, comment, dt, visibled) VALUES (?, 1, ?, 'текст', NOW(), 1), (?, 1, ?, 'служебное', NOW(), 0)",
			a, "Видно " + u, a, "Скрыто " + u );
		// The second notification belongs to B, so that A sees a count of exactly one and cannot
		// read or delete the other by guessing its id.
		update( "INSERT INTO contract_notification (cid, dt, title, text, is_read) VALUES (?, NOW(), ?, 'работы', 0), (?, NOW(), ?, 'чужое', 0)",
			a, "Работы " + u, b, "Чужое " + u );
		// A parameter definition plus its value for A, read back by w07 on the parameters page.
		update( "INSERT INTO contract_parameters_pref (pt, title, sort, script, flags) VALUES (1, ?, 0, '', 4)", "ФИО " + u );
		String pid = one( "SELECT id FROM contract_parameters_pref WHERE title=?", "ФИО " + u );
		update( "INSERT INTO contract_parameter_type_1 (cid, pid, val) VALUES (?, ?, ?)", a, pid, "Иванов " + u );
		// Settings the jobs read: the payment and charge types used when money moves to a
		// sub-contract, one printable card template, and limit rules for group 0 allowing 10 to
		// 100 for at most 10 days, not below -300.
		configure( "transfer.payment.type=" + pt + "\ntransfer.charge.type=" + ct + "\ncontractcard.1=contractcard.xsl:Карточка\n"
			+ "contract.limit.1.groups=0\ncontract.limit.1.minsumm=10\ncontract.limit.1.maxsumm=100\ncontract.limit.1.maxdays=10\n"
			+ "contract.limit.1.minlimit=-300\ncontract.limit.1.maxnotpayoffed=5\n" );
	}

	@AfterClass
	public static void cleanup()
		throws Exception
	{
		// Puts back the configuration that was active before the fixture changed it, so other test
		// classes see the kernel as it was.
		restoreConfig();
	}

	private static String xml( Session s, String query )
		throws Exception
	{
		// Asks for the raw XML answer instead of the page rendered through the stylesheets, so
		// tests can match attributes directly.
		return s.get( "webexecuter?ct=xml&action=" + query );
	}

	@Test
	public void w00_loginMenuSwitchExit()
		throws Exception
	{
		Session s = login( "A" + u, "11111" );
		String menu = s.get( "webexecuter" );
		// The menu must offer a password change, name the logged-in contract and link to B through
		// its contractId, which shows the super-contract sees its sub-contract.
		assertTrue( menu, menu.contains( "Смена пароля" ) && menu.contains( "Договор A" + u ) && menu.contains( "contractId=" + b ) );
		// The last successful logon row is expected to record "c" in its user column.
		assertEquals( "c", one( "SELECT user FROM contract_logon_ok WHERE cid=? ORDER BY id DESC LIMIT 1", a ) );
		assertNotNull( one( "SELECT dt FROM contract_logon_last WHERE cid=?", a ) );

		// Switching to B answers with a redirect whose location carries B's id, and pages then
		// show B until a contractId parameter picks A again.
		s.get( "webexecuter?action=Super&id=" + b );
		assertTrue( s.location, s.location.contains( "contractId=" + b ) );
		assertTrue( xml( s, "ShowBalance" ).contains( "title=\"B" + u + "\"" ) );
		assertTrue( s.get( "webexecuter?ct=xml&action=ShowBalance&contractId=" + a ).contains( "title=\"A" + u + "\"" ) );

		// Exit must redirect with 302, and afterwards a protected page falls back to the login
		// form with a password field.
		s.get( "webexecuter?action=Exit" );
		assertEquals( 302, s.code );
		assertTrue( s.get( "webexecuter?action=ShowBalance" ).contains( "name=\"pswd\"" ) );
	}

	/** With web.sub.contract.auth.mode=2 a sub-contract that logged in does not switch to its super-contract. */
	@Test
	public void w00_subcontractOnlyStaysOnItself()
		throws Exception
	{
		// A fresh pair, G above H, so changing the sub-contract mode cannot disturb A and B.
		int g = contract( "G" + u, "55555", -1, 0, 1 );
		int h = contract( "H" + u, "66666", g, 1, 0 );
		// The newest active kernel configuration is the one to extend, and its id is kept so the
		// finally block can switch back to it.
		String active = one( "SELECT id FROM module_config WHERE mid=0 AND active=1 ORDER BY dt DESC, id DESC LIMIT 1" );
		String saved = ok( "module=service&action=UpdateModuleConfig&mid=0&title=" + unique( "sub" ) + "&config="
			+ enc( one( "SELECT config FROM module_config WHERE id=?", active ) + "\nweb.sub.contract.auth.mode=2\n" ) );
		// Pulls the id attribute of the newly saved configuration out of the XML answer so it can
		// be activated and later deleted.
		String mine = saved.replaceAll( "(?s).* id=\"(\\d+)\".*", "$1" );
		ok( "module=service&action=SetModuleConfig&mid=0&config_id=" + mine );
		try
		{
			// the setting reaches the server by an event: a fresh session each try
			Session s = null;
			// Up to 50 tries 200 ms apart, about 10 seconds, stopping as soon as a Super request
			// leaves the session on H.
			for( int i = 0; i < 50 && ( s == null || !s.location.contains( "contractId=" + h ) ); i++, Thread.sleep( 200 ) )
			{
				s = login( "H" + u, "66666" );
				s.get( "webexecuter?action=Super&id=" + g );
			}
			assertTrue( s.location, s.location.contains( "contractId=" + h ) );
			assertTrue( xml( s, "ShowBalance" ).contains( "title=\"H" + u + "\"" ) );
			// nor by the contractId of a page
			String page = xml( s, "ShowBalance&contractId=" + g );
			assertTrue( page, !page.contains( "title=\"G" + u + "\"" ) );
		}
		finally
		{
			// Reactivate the old configuration before deleting the new one, so the deleted entry
			// is never the active one.
			ok( "module=service&action=SetModuleConfig&mid=0&config_id=" + active );
			ok( "module=service&action=DeleteModuleConfig&mid=0&config_id=" + mine );
		}
	}

	@Test
	public void w00_wrongPasswordIsLoggedAndLocks()
		throws Exception
	{
		Session s = new Session();
		// the failure time is kept in whole seconds: fail at the start of a second, so that the lock lasts
		Thread.sleep( 1000 - System.currentTimeMillis() % 1000 );
		String page = s.get( "webexecuter?user=B" + u + "&pswd=wrong" );
		assertTrue( page, page.contains( "Неверный пароль" ) );
		// Exactly one error row and a failure count of 1 show the wrong password was logged once
		// for B.
		assertEquals( "1", one( "SELECT COUNT(*) FROM contract_logon_error WHERE cid=? AND login=?", b, "B" + u ) );
		assertEquals( "1", one( "SELECT n FROM contract_logon_last WHERE cid=?", b ) );
		// a failure locks the login for a moment (logon.timeout.period + failures, "+" mode): the right password is refused too
		page = new Session().get( "webexecuter?user=B" + u + "&pswd=22222" );
		assertTrue( page, page.contains( "заблокирован" ) );
		// An unknown login gets a not-found message rather than a wrong-password one.
		assertTrue( new Session().get( "webexecuter?user=nobody" + u + "&pswd=1" ).contains( "не найден" ) );
		// Lets the lock on B expire, since w04 logs in as B with the right password.
		Thread.sleep( 3000 );
	}

	@Test
	public void w00_requestLimitAsksCaptcha()
		throws Exception
	{
		Session s = login( "A" + u, "11111" );
		// A limit of 2 requests; the upsert keeps the test working if a row for A already exists.
		update( "INSERT INTO web_request_limit (cid, lim) VALUES (?, 2) ON DUPLICATE KEY UPDATE lim=2", a );
		try
		{
			String page = "";
			// At most four MemoTable requests: with a limit of 2 the captcha prompt should appear
			// by then, and the loop stops once it does.
			for( int i = 0; i < 4 && !page.contains( "getcaptcha" ); i++ )
			{
				page = s.get( "webexecuter?action=MemoTable" );
			}
			assertTrue( page, page.contains( "getcaptcha" ) );
			// The captcha image is only checked to be longer than 100 bytes; the content type is
			// shown if the check fails.
			byte[] image = s.bytes( "webexecuter?getcaptcha=1" );
			assertTrue( s.contentType, image.length > 100 );
			// Code 0 is sent as a wrong answer, and the reset must refuse it.
			assertTrue( s.get( "webexecuter?action=ResetLimit&captcha=0" ).contains( "Код введён неверно" ) );
		}
		finally
		{
			// Removing the limit and its counters keeps later tests on A from being throttled.
			update( "DELETE FROM web_request_limit WHERE cid=?", a );
			update( "DELETE FROM web_request_count WHERE cid=?", a );
		}
	}

	@Test
	public void w01_balanceOfTwoMonths()
		throws Exception
	{
		Session s = login( "A" + u, "11111" );
		LocalDate last = TODAY.minusMonths( 1 );
		String now = xml( s, "ShowBalance" );
		// Current month: opening balance 500 from last month and the 300 payment made this month.
		assertTrue( now, now.contains( "summa1=\"500.00\"" ) && now.contains( "value=\"300.00\"" ) );
		// Month and year select last month, where the 500 payment and its comment must appear.
		String before = xml( s, "ShowBalance&month=" + last.getMonthValue() + "&year=" + last.getYear() );
		assertTrue( before, before.contains( "summa2=\"500.00\"" ) && before.contains( "прошлый" ) );
		assertTrue( s.get( "webexecuter?action=ShowBalance" ).contains( "Исходящий остаток" ) );
		// The informer answers in JSON with a sum key by default and as an HTML fragment with
		// operation=html.
		assertTrue( s.get( "webexecuter?action=GetBalanceInformerData" ).contains( "\"sum\"" ) );
		assertTrue( s.get( "webexecuter?action=GetBalanceInformerData&operation=html" ).contains( "balanceInformer" ) );
	}

	@Test
	public void w02_distributeToSubContract()
		throws Exception
	{
		Session s = login( "A" + u, "11111" );
		// 100000 far exceeds what A holds, 800 paid over the two months, so it is refused and no
		// payment reaches B.
		assertTrue( xml( s, "DistributeBalance&commit=1&" + b + "=100000" ).contains( "превышают свободные средства" ) );
		assertNull( one( "SELECT id FROM contract_payment WHERE cid=?", b ) );
		// The parameter name is B's id and its value the amount; 120 fits, so it becomes a payment
		// on B and a matching charge on A.
		String page = xml( s, "DistributeBalance&commit=1&" + b + "=120" );
		assertTrue( page, page.contains( "cid=\"" + b + "\"" ) );
		assertEquals( "120.00", one( "SELECT summa FROM contract_payment WHERE cid=?", b ) );
		assertEquals( "120.00", one( "SELECT summa FROM contract_charge WHERE cid=? AND comment LIKE '%субдоговор%'", a ) );
	}

	@Test
	public void w03_lowerLimitForDays()
		throws Exception
	{
		Session s = login( "A" + u, "11111" );
		// 500 is above the configured maximum of 100, so the range message comes back.
		assertTrue( s.get( "webexecuter?action=ContractLimit&summ=500&days=3" ).contains( "Сумма должна быть в пределах" ) );
		// 40 lies within 10 to 100 and 3 days within the 10 allowed, so the limit is lowered and
		// an end date three days ahead is stored.
		s.get( "webexecuter?action=ContractLimit&summ=40&days=3" );
		assertEquals( "-140.00", one( "SELECT closesumma FROM contract WHERE id=?", a ) );
		assertEquals( TODAY.plusDays( 3 ).toString(), one( "SELECT dt FROM contract_limit_period WHERE cid=?", a ) );
	}

	@Test
	public void w04_changePassword()
		throws Exception
	{
		Session s = login( "B" + u, "22222" );
		// A one-character password is refused with the length message.
		assertTrue( s.get( "webexecuter?action=ChangePassword&command=change&pswd1=1&pswd2=1" ).contains( "Длина пароля" ) );
		assertTrue( s.get( "webexecuter?action=ChangePassword&command=change&pswd1=3333333&pswd2=3333333" ).contains( "Пароль изменён" ) );
		// Stored as entered and logged, and then the new password must let B in.
		assertEquals( "3333333", one( "SELECT pswd FROM contract WHERE id=?", b ) );
		assertNotNull( one( "SELECT dt FROM log_contract_pswd WHERE cid=?", b ) );
		login( "B" + u, "3333333" );
	}

	@Test
	public void w05_changeAndCancelTariff()
		throws Exception
	{
		Session s = login( "A" + u, "11111" );
		// Step 0 returns the dates the change may start on and the group that allows it.
		String step1 = xml( s, "ChangeTariff&command=change&step=0&to_tariff=" + tpTo );
		// Takes the first offered date in dd.MM.yyyy form, as the regex requires it.
		String date = step1.replaceAll( "(?s).*<date_list>\\s*<item value=\"([0-9.]+)\".*", "$1" );
		assertTrue( step1, date.matches( "\\d\\d\\.\\d\\d\\.\\d{4}" ) );
		String group = step1.replaceAll( "(?s).* group=\"(\\d+)\".*", "$1" );
		// Step 1 commits the change from that date, creating a plan row that points back to the
		// replaced one.
		xml( s, "ChangeTariff&command=change&step=1&tariff_group=" + group + "&to_tariff=" + tpTo + "&from_date=" + date );
		String id = one( "SELECT id FROM contract_tariff WHERE cid=? AND tpid=? AND replaced_from>0", a, tpTo );
		assertNotNull( id );
		// The stored start date must be the chosen date converted from the page's dd.MM.yyyy form.
		assertEquals( LocalDate.parse( date, DateTimeFormatter.ofPattern( "dd.MM.yyyy" ) ).toString(),
			one( "SELECT date1 FROM contract_tariff WHERE id=?", id ) );
		// Cancelling removes the new row and reopens the old plan, leaving it with no end date.
		xml( s, "ChangeTariff&command=cancel&contractTariffId=" + id );
		assertNull( one( "SELECT id FROM contract_tariff WHERE id=?", id ) );
		assertNull( one( "SELECT date2 FROM contract_tariff WHERE cid=? AND tpid=?", a, tpFrom ) );
	}

	/** A tariff change that already took effect is not cancelled (the page offers the cancel only before it). */
	@Test
	public void w05_cancelOfChangeInEffectRefused()
		throws Exception
	{
		// A separate contract so the hand-made tariff history cannot collide with A's.
		int c = contract( "T" + u, "33333", 0, 0, 1 );
		// The old plan ended two days ago and the new one began yesterday with replaced_from
		// pointing at it, so the change is already in effect.
		update( "INSERT INTO contract_tariff (cid, tpid, date1, date2, comment, pos, emid, eid, replaced_from) VALUES (?, ?, ?, ?, '', 0, 0, 0, 0)",
			c, tpFrom, TODAY.minusMonths( 1 ).toString(), TODAY.minusDays( 2 ).toString() );
		String from = one( "SELECT id FROM contract_tariff WHERE cid=? AND tpid=?", c, tpFrom );
		update( "INSERT INTO contract_tariff (cid, tpid, date1, comment, pos, emid, eid, replaced_from) VALUES (?, ?, ?, '', 0, 0, 0, ?)",
			c, tpTo, TODAY.minusDays( 1 ).toString(), from );
		String id = one( "SELECT id FROM contract_tariff WHERE cid=? AND tpid=?", c, tpTo );
		Session s = login( "T" + u, "33333" );
		// The cancel is refused, the new row stays and the old end date is untouched.
		assertTrue( xml( s, "ChangeTariff&command=cancel&contractTariffId=" + id ).contains( "вступила в силу" ) );
		assertNotNull( one( "SELECT id FROM contract_tariff WHERE id=?", id ) );
		assertEquals( TODAY.minusDays( 2 ).toString(), one( "SELECT date2 FROM contract_tariff WHERE id=?", from ) );
	}

	@Test
	public void w05_tariffOptionActivate()
		throws Exception
	{
		// The option is bound to both plans through a comma-separated list, so it is offered
		// whichever plan A holds when this runs.
		update( "INSERT INTO tariff_option (title, tariff_ids, contract_groups, comment, description, date1, depends, incompatible, hideForWeb,"
			+ " hideForWebContractGroups, hideForWebContractGroupsMode) VALUES (?, ?, 0, '', 'опция', '2026-01-01', '', '', 0, 0, 0)", "Опция " + u, tpFrom + "," + tpTo );
		String option = one( "SELECT id FROM tariff_option WHERE title=?", "Опция " + u );
		// One activation mode with no charge and a period of 24, needed before activate can be
		// asked for.
		update( "INSERT INTO tariff_option_activate_mode (option_id, title, charge_type_id, charge_summa, period_mode, period_col, deactivation_mode,"
			+ " reactivation_mode, date1) VALUES (?, 'Сутки', 0, 0, 1, 24, 0, 0, '2026-01-01')", option );
		String mode = one( "SELECT id FROM tariff_option_activate_mode WHERE option_id=?", option );
		Session s = login( "A" + u, "11111" );
		assertTrue( s.get( "webexecuter?action=TariffOption" ).contains( "Опция " + u ) );
		String page = xml( s, "TariffOption&operation=activate&option_id=" + option + "&mode_id=" + mode );
		// Success is judged by the lack of an error status in the XML and by the new contract
		// option row.
		assertTrue( page, !page.contains( "status=\"error\"" ) );
		assertNotNull( one( "SELECT id FROM contract_tariff_option WHERE cid=? AND option_id=?", a, option ) );
	}

	@Test
	public void w06_statusChangeWithinRules()
		throws Exception
	{
		Session s = login( "A" + u, "11111" );
		LocalDate tomorrow = TODAY.plusDays( 1 );
		// Tomorrow as separate day, month and year parameters, the form the status action reads.
		String dmy = "&day=" + tomorrow.getDayOfMonth() + "&month=" + tomorrow.getMonthValue() + "&year=" + tomorrow.getYear();
		// Status 2 is refused as a forbidden transition, while status 4 is accepted as a future
		// change.
		assertTrue( xml( s, "ContractStatus&command=Change&status=2" + dmy ).contains( "Данный переход запрещён" ) );
		String page = xml( s, "ContractStatus&command=Change&status=4" + dmy );
		assertTrue( page, page.contains( "future=\"1\"" ) );
		assertEquals( tomorrow.toString(), one( "SELECT date1 FROM contract_status WHERE cid=? AND status=4", a ) );
		assertNotNull( one( "SELECT id FROM contract_status_log WHERE cid=? AND status=4", a ) );
		// Cancel removes the pending status 4 row again, so A keeps its status for later tests.
		xml( s, "ContractStatus&command=Cancel" );
		assertNull( one( "SELECT id FROM contract_status WHERE cid=? AND status=4", a ) );
	}

	/** With a list of allowed dates from an event script, a date given as day, month and year is taken when listed. */
	@Test
	public void w06_statusChangeOnListedDate()
		throws Exception
	{
		int c = contract( "D" + u, "44444", 0, 0, 1 );
		update( "INSERT INTO contract_status (cid, status, date1, comment) VALUES (?, 0, '2026-01-01', '')", c );
		String event = "ru.seltevo.bgbilling.kernel.event.events.GetContractStatusChangeDatesEvent";
		// Registers the event for module 0 so the script function below can be bound to it.
		update( "INSERT INTO script_event_type (mid, event_id, title, event_mode) VALUES ('0', ?, 'dates', 1)", event );
		update( "INSERT INTO script (title) VALUES (?)", "Даты " + u );
		String script = one( "SELECT id FROM script WHERE title=?", "Даты " + u );
		update( "INSERT INTO contract_script (cid, date1, script_id) VALUES (?, '2020-01-01', ?)", c, script );
		// The script offers a single allowed date, tomorrow, through the event's date list.
		String code = "void onEvent( event, setup, con, conSlave ) { java.util.Calendar c = java.util.Calendar.getInstance();"
			+ " c.add( java.util.Calendar.DATE, 1 ); java.util.List l = new java.util.ArrayList(); l.add( c.getTime() ); event.setDateList( l ); }";
		ok( "module=script&action=UpdateFunction&id=new&script_id=" + script + "&title=dates&event_types=0_" + event + "&code=" + enc( code ) );
		Session s = login( "D" + u, "44444" );
		LocalDate tomorrow = TODAY.plusDays( 1 );
		String item = "<item value=\"" + tomorrow.format( DateTimeFormatter.ofPattern( "dd.MM.yyyy" ) ) + "\"";
		String page = "";
		// the function is linked when the event thread reaches its modified event, behind any earlier events
		for( int i = 0; i < 150 && !page.contains( item ); i++, Thread.sleep( 200 ) )
		{
			page = xml( s, "ContractStatus" );
		}
		assertTrue( page, page.contains( item ) );
		// The change on the listed date is accepted as a future one and stored with tomorrow as
		// its start.
		page = xml( s, "ContractStatus&command=Change&status=4&day=" + tomorrow.getDayOfMonth() + "&month=" + tomorrow.getMonthValue() + "&year=" + tomorrow.getYear() );
		assertTrue( page, page.contains( "future=\"1\"" ) );
		assertEquals( tomorrow.toString(), one( "SELECT date1 FROM contract_status WHERE cid=? AND status=4", c ) );
	}

	@Test
	public void w07_parameters()
		throws Exception
	{
		// The value stored in the fixture must show on A's parameters page.
		assertTrue( login( "A" + u, "11111" ).get( "webexecuter?action=ContractParameters" ).contains( "Иванов " + u ) );
	}

	@Test
	public void w08_memos()
		throws Exception
	{
		Session s = login( "A" + u, "11111" );
		String list = s.get( "webexecuter?action=MemoTable" );
		assertTrue( list, list.contains( "Видно " + u ) && !list.contains( "Скрыто " + u ) );
		String hidden = one( "SELECT id FROM contract_comment WHERE subject=?", "Скрыто " + u );
		// Opening the hidden memo directly by id is refused.
		assertTrue( s.get( "webexecuter?action=Memo&id=" + hidden ).contains( "Примечание не доступно" ) );
	}

	@Test
	public void w09_notifications()
		throws Exception
	{
		Session s = login( "A" + u, "11111" );
		String own = one( "SELECT id FROM contract_notification WHERE title=?", "Работы " + u );
		String other = one( "SELECT id FROM contract_notification WHERE title=?", "Чужое " + u );
		// Only A's own unread notification is counted.
		assertTrue( xml( s, "ShowBalance" ).contains( "notificationsCount=\"1\"" ) );
		assertTrue( s.get( "webexecuter?action=Notification&id=" + own ).contains( "работы" ) );
		// Reading a notification marks it as read.
		assertEquals( "1", one( "SELECT is_read FROM contract_notification WHERE id=?", own ) );
		assertTrue( s.get( "webexecuter?action=Notification&id=" + other ).contains( "недоступно" ) );
		// Deleting B's notification from A's session is ignored, while deleting A's own removes
		// it.
		s.get( "webexecuter?action=NotificationTable&command=delete&id=" + other );
		assertNotNull( one( "SELECT id FROM contract_notification WHERE id=?", other ) );
		s.get( "webexecuter?action=NotificationTable&command=delete&id=" + own );
		assertNull( one( "SELECT id FROM contract_notification WHERE id=?", own ) );
	}

	@Test
	public void w10_additionalActions()
		throws Exception
	{
		Session s = login( "A" + u, "11111" );
		assertTrue( s.get( "webexecuter?action=AdditionalAction" ).contains( "Действий нет" ) );
		// With no actions configured, a request for an arbitrary id is refused.
		assertTrue( s.get( "webexecuter?action=AdditionalAction&action_id=7" ).contains( "Действие не разрешено" ) );
	}

	@Test
	public void w11_printCard()
		throws Exception
	{
		Session s = login( "A" + u, "11111" );
		String cards = s.get( "webexecuter?action=Cards" );
		// Takes the GetCards link from the page and turns its &amp; entities back into plain
		// ampersands so it can be requested.
		String link = cards.replaceAll( "(?s).*href=\"(webexecuter\\?action=GetCards[^\"]+)\".*", "$1" ).replace( "&amp;", "&" );
		assertTrue( cards, link.startsWith( "webexecuter?action=GetCards&id=contractcard.xsl" ) );
		byte[] pdf = s.bytes( link );
		assertEquals( "application/pdf", s.contentType );
		// A PDF starts with the bytes %PDF, read as ISO-8859-1 so each byte maps to one character.
		assertEquals( "%PDF", new String( pdf, 0, 4, StandardCharsets.ISO_8859_1 ) );
	}
}
