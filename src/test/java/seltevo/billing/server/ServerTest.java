package seltevo.billing.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The server starts, logs an operator in, dispatches, and answers its admin port; the last test stops it. */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class ServerTest
	extends ServerTestBase
{
	@Test
	public void a_login()
		throws Exception
	{
		// right password, no module: past the login, the module error
		String ok = get( "executer?user=admin&pswd=admin" );
		// With the right password but no module, the answer is the module-not-found error, which
		// shows the login itself passed.
		assertTrue( ok, ok.contains( "status=\"error\"" ) && ok.contains( "Модуль \"null\" - не найден!" ) );

		String wrong = get( "executer?user=admin&pswd=wrong" );
		// A wrong password is rejected before any module lookup, so no module text appears in the
		// answer.
		assertTrue( wrong, wrong.contains( "status=\"error\"" ) && !wrong.contains( "Модуль" ) );

		String none = get( "executer?module=admin&action=Nothing" );
		// Without user and pswd the answer reports the missing parameters.
		assertTrue( none, none.contains( "Нет параметра(ов) user и/или pswd" ) );
	}

	@Test
	public void b_dispatch()
		throws Exception
	{
		String answer = admin( "module=nomodule&action=nothing" );
		// An unknown action is reported with the module name and the class name built from the
		// action: "nothing" becomes ActionNothing.
		assertTrue( answer, answer.contains( "Action NOT FOUND ! module:nomodule class: ActionNothing" ) );
	}

	@Test
	public void b_noAction()
		throws Exception
	{
		// a module with no action: an error answer, not an empty one
		String answer = admin( "module=admin" );
		// A missing action gives an error answer saying the action parameter is absent.
		assertTrue( answer, answer.contains( "status=\"error\"" ) && answer.contains( "Нет параметра action" ) );
	}

	@Test
	public void c_adminPort()
		throws Exception
	{
		// Each admin command is checked by a fragment of its output, and an unknown command is
		// named back in the error.
		String status = sh( "./server.sh status" );
		assertTrue( status, status.contains( "BGBillingServer v " ) && status.contains( "Idle: " ) );
		assertTrue( sh( "./server.sh gc" ).contains( "GC called" ) );
		assertTrue( sh( "./server.sh javavar" ).contains( "java.version" ) );
		assertTrue( sh( "./server.sh sysvar" ).contains( "PATH" ) );
		assertTrue( sh( "./server.sh conpool" ).contains( "Pool trace is off" ) );
		assertTrue( sh( "./server.sh nothing" ).contains( "Unknown admin command: nothing" ) );
	}

	@Test
	public void z_stop()
		throws Exception
	{
		// stop returns before the server is down, so the loop polls isUp every 300 ms for up to 30
		// s. The assert fails if the server still answers after that.
		sh( "./server.sh stop" );
		long until = System.currentTimeMillis() + 30000;
		while( isUp() && System.currentTimeMillis() < until )
		{
			Thread.sleep( 300 );
		}
		assertFalse( isUp() );
	}
}
