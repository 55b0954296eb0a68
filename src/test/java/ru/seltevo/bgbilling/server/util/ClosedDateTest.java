/*
 * Sets a closed date through the admin action before all tests. The tests then change contract
 * start dates with UpdateContractDate1 and check both the answer and the stored column.
 * NAME_ASCENDING order matters here. The z-prefixed test runs last because it toggles the kernel
 * configuration that turns the check on and off. It also changes the date of 9302, which the
 * second test expects unchanged.
 */
package ru.seltevo.bgbilling.server.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import seltevo.billing.server.container.ContainerServer;

/**
 * With closed.date.enabled=1 and a closed date set by admin/SetClosedDate, the action
 * contract/UpdateContractDate1 (guarded by ClosedDateChecker) refuses a date before it and a contract whose
 * old date lies before it, and changes the date after it. A kernel configuration (module_config, mid 0) made
 * active over SOAP (kernel.module/ModuleConfigService.setActive) is what the server reads after the reload event.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class ClosedDateTest
{
	@BeforeClass
	public static void data()
		throws Exception
	{
		ContainerServer.start();
		try( Connection con = ContainerServer.db(); Statement st = con.createStatement() )
		{
			// Deleted and reinserted so every run starts from the same dates: 9301 starts after
			// the closed date and 9302 before it.
			st.executeUpdate( "DELETE FROM contract WHERE id IN (9301, 9302)" );
			st.executeUpdate( "INSERT INTO contract (id, title, date1) VALUES (9301, 'cd-9301', '2026-04-01'), (9302, 'cd-9302', '2026-01-15')" );
		}
		String set = ContainerServer.admin( "module=admin&action=SetClosedDate&date=01.03.2026" );
		assertTrue( set, !set.contains( "status=\"error\"" ) );
	}

	/**
	 * Returns date1 as the database's year-month-day string; rs.next() is not checked, so a
	 * missing contract makes getString throw.
	 */
	static String date1( int cid )
		throws Exception
	{
		try( Connection con = ContainerServer.db(); Statement st = con.createStatement();
			 ResultSet rs = st.executeQuery( "SELECT date1 FROM contract WHERE id=" + cid ) )
		{
			rs.next();
			return rs.getString( 1 );
		}
	}

	@Test
	public void dateBeforeClosedDateRefusedAfterAllowed()
		throws Exception
	{
		assertTrue( ContainerServer.admin( "module=admin&action=GetClosedDate" ).contains( "<closed date=\"01.03.2026\"/>" ) );

		// A new date before the closed date is refused with a message about the closed period, and
		// the stored date stays as it was.
		String refused = ContainerServer.admin( "module=contract&action=UpdateContractDate1&id=9301&value=20.02.2026" );
		assertTrue( refused, refused.contains( "status=\"error\"" ) && refused.contains( "закрытом периоде" ) );
		assertEquals( "2026-04-01", date1( 9301 ) );

		// A later date for a contract whose old date is also after the closed date is accepted and
		// stored.
		String allowed = ContainerServer.admin( "module=contract&action=UpdateContractDate1&id=9301&value=10.04.2026" );
		assertTrue( allowed, !allowed.contains( "status=\"error\"" ) );
		assertEquals( "2026-04-10", date1( 9301 ) );
	}

	@Test
	public void oldDateInsideClosedPeriodRefused()
		throws Exception
	{
		// Even a new date after the closed date is refused here, because the old date of 9302 lies
		// inside the closed period.
		String refused = ContainerServer.admin( "module=contract&action=UpdateContractDate1&id=9302&value=10.04.2026" );
		assertTrue( refused, refused.contains( "status=\"error\"" ) );
		assertEquals( "2026-01-15", date1( 9302 ) );
	}

	/**
	 * Activates a kernel configuration by id through the SOAP service; the answer is returned so
	 * that callers can look for Fault.
	 */
	static String setActive( int id )
		throws Exception
	{
		return ContainerServer.http( "executer/kernel.module/ModuleConfigService", "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
			+ "<ns2:setActive xmlns:ns2=\"http://service.common.module.kernel.bgbilling.seltevo.ru/\"><moduleId>0</moduleId><id>" + id + "</id></ns2:setActive>"
			+ "</S:Body></S:Envelope>", "admin:admin" );
	}

	@Test
	public void zActiveKernelConfigIsReadAfterReload()
		throws Exception
	{
		try( Connection con = ContainerServer.db(); Statement st = con.createStatement() )
		{
			// Two fixed configurations that differ only in closed.date.enabled, both inserted as
			// inactive.
			st.executeUpdate( "DELETE FROM module_config WHERE id IN (9311, 9312)" );
			st.executeUpdate( "INSERT INTO module_config (id, mid, dt, title, uid, config, active) VALUES "
				+ "(9311, 0, NOW(), 'closed off', 1, 'closed.date.enabled=0', 0), (9312, 0, NOW(), 'closed on', 1, 'closed.date.enabled=1', 0)" );
		}
		String answer = setActive( 9311 );
		assertTrue( answer, !answer.contains( "Fault" ) );
		// The server rereads the kernel configuration after a reload event, so the test waits 2 s
		// before relying on the new setting.
		Thread.sleep( 2000 );
		String allowed = ContainerServer.admin( "module=contract&action=UpdateContractDate1&id=9302&value=10.04.2026" );
		assertTrue( allowed, !allowed.contains( "status=\"error\"" ) );
		// With the check off, the change that the earlier test saw refused now goes through.
		assertEquals( "2026-04-10", date1( 9302 ) );

		// Switching back leaves the check enabled, so a date before the closed date is refused
		// again.
		setActive( 9312 );
		Thread.sleep( 2000 );
		String refused = ContainerServer.admin( "module=contract&action=UpdateContractDate1&id=9302&value=20.02.2026" );
		assertTrue( refused, refused.contains( "status=\"error\"" ) );
	}
}
