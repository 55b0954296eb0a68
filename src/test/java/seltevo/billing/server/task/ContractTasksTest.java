package seltevo.billing.server.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** The contract tasks, each run once by the scheduler on data made here. */
public class ContractTasksTest
	extends SchedulerTestBase
{
	/**
	 * Prefix of the balance task classes, completed with the simple class name at each call.
	 */
	private static final String BALANCE_TASKS = "ru.seltevo.bgbilling.kernel.contract.balance.server.task.";

	/**
	 * Inserts contract id with title "T-<id>", after deleting any row left by an earlier run.
	 * extra is empty or exactly one "column=value" pair, and the value must not contain "=".
	 */
	private static void contract( int id, String extra )
		throws Exception
	{
		sql( "DELETE FROM contract WHERE id=" + id + ";\n"
			+ "INSERT INTO contract (id, title, date1, pswd" + ( extra.isEmpty() ? "" : ", " + extra.split( "=" )[0] ) + ") VALUES (" + id + ", 'T-" + id
			+ "', '2020-01-01', 'x'" + ( extra.isEmpty() ? "" : ", " + extra.split( "=" )[1] ) + ")" );
	}

	/** A contract of the group with a balance under the rule's sum is deleted, archived and reported by mail. */
	@Test
	public void cleanerDeletesLowBalanceContract()
		throws Exception
	{
		// Puts the contract in group 1024, the same gr as the delete rule inserted next.
		contract( 9201, "gr=1024" );
		sql( "DELETE FROM contract_delete_money WHERE gr=1024;\nINSERT INTO contract_delete_money (name, time, gr, money) VALUES ('K5', 1, 1024, 10)" );
		runNow( "ru.seltevo.bgbilling.kernel.contract.task.ContractCleaner", "email=k5@example.org\nfolder=k5" );
		String mail = awaitMail( "k5@example.org", 30 );
		assertNotNull( "no mail", mail );
		assertTrue( mail, mail.contains( "T-9201" ) );
		assertTrue( "not deleted", gone( "SELECT id FROM contract WHERE id=9201", 20 ) );
		assertTrue( new File( "archive/k5" ).list().length > 0 );
	}

	/** A temporary lowering of the limit whose day has come is undone and logged. */
	@Test
	public void limitRestorer()
		throws Exception
	{
		// The limit starts at -400. The period row below holds 100, and the restored limit is
		// expected at -400 - 100 = -500.
		contract( 9202, "closesumma=-400" );
		sql( "DELETE FROM contract_limit_period WHERE cid=9202;\nINSERT INTO contract_limit_period (cid, dt, uid, value) VALUES (9202, CURDATE() - INTERVAL 1 DAY, 1, 100)" );
		runNow( BALANCE_TASKS + "LimitRestorer", "" );
		assertEquals( "-500.00", await( "SELECT closesumma FROM contract WHERE id=9202 AND closesumma=-500", 30 ) );
		assertNull( value( "SELECT id FROM contract_limit_period WHERE cid=9202" ) );
		assertNotNull( value( "SELECT nvalue FROM log_contract_limit WHERE cid=9202" ) );
	}

	/** A debtor whose balance will fall under the lowered limit gets the debt_mail.xsl letter; without email.pid the task does not start. */
	@Test
	public void debtMail()
		throws Exception
	{
		contract( 9203, "" );
		sql( "DELETE FROM contract_parameter_type_3 WHERE cid=9203;\nDELETE FROM contract_limit_period WHERE cid=9203;\n"
			+ "INSERT INTO contract_parameter_type_3 (cid, pid, email) VALUES (9203, 77, 'k7@example.org');\n"
			+ "INSERT INTO contract_limit_period (cid, dt, uid, value) VALUES (9203, CURDATE() + INTERVAL 10 DAY, 1, -100)" );
		// This first run has no email.pid and must send nothing. The count of exactly one mail
		// below proves it.
		runNow( BALANCE_TASKS + "DebtMailSender", "" );
		runNow( BALANCE_TASKS + "DebtMailSender", "email.pid=77" );
		String mail = awaitMail( "k7@example.org", 30 );
		assertNotNull( "no mail", mail );
		assertTrue( mail, mail.contains( "T-9203" ) );
		// The sink thread appends to mails, so it is read under the same lock.
		synchronized( mails )
		{
			assertEquals( 1, mails.stream().filter( m -> m.startsWith( "X-Rcpt: <k7@" ) ).count() );
		}
		// Removes the future period so it does not remain for later runs.
		sql( "DELETE FROM contract_limit_period WHERE cid=9203" );
	}

	/** The balance check of the last month mails its report. */
	@Test
	public void validator()
		throws Exception
	{
		runNow( BALANCE_TASKS + "Validator", "email=k8@example.org" );
		String mail = awaitMail( "k8@example.org", 30 );
		assertNotNull( "no mail", mail );
		assertTrue( mail, mail.startsWith( "Валидация" ) );
	}

	/** A contract in debt is put on the call list, with the day the calls started. */
	@Test
	public void monitorStartsCalls()
		throws Exception
	{
		contract( 9204, "mode=1" );
		// Clears both parameter tables so the monitor sees the contract with no earlier call
		// state.
		sql( "UPDATE contract SET closesumma=10 WHERE id=9204;\nDELETE FROM contract_parameter_type_7 WHERE cid=9204;\nDELETE FROM contract_parameter_type_6 WHERE cid=9204" );
		runNow( "seltevo.billing.server.contract.ContractMonitor", "status.list=91;1:2:3:4:5\ncall.start.date=92\nwait.start.date=93" );
		// The status parameter 91 gets "1" and the call start parameter 92 gets today's date.
		assertEquals( "1", await( "SELECT val FROM contract_parameter_type_7 WHERE cid=9204 AND pid=91", 30 ) );
		assertNotNull( value( "SELECT val FROM contract_parameter_type_6 WHERE cid=9204 AND pid=92 AND val=CURDATE()" ) );
	}
}
