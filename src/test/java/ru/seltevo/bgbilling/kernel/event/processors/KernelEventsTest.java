/*
 * Seeds contract 9601 with module instance 31 in the database and closes it through the admin
 * action. It then checks the demo module's event list and the stored closing date.
 */
package ru.seltevo.bgbilling.kernel.event.processors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import seltevo.billing.server.container.ContainerServer;

/**
 * Closing a contract (contract/UpdateContractDate2) sends ContractCloseEvent (check, then the close); the
 * server's CommonKernelEventProcessor hands it to every module of the contract (moduleAction of the demo module,
 * instance 31).
 */
public class KernelEventsTest
{
	@Test
	public void contractCloseReachesTheContractsModules()
		throws Exception
	{
		ContainerServer.start();
		try( Connection con = ContainerServer.db(); Statement st = con.createStatement() )
		{
			// Removing leftovers first lets the test run again against the same database without
			// key clashes.
			st.executeUpdate( "DELETE FROM contract WHERE id=9601" );
			st.executeUpdate( "DELETE FROM contract_module WHERE cid=9601" );
			st.executeUpdate( "INSERT INTO contract (id, title, date1) VALUES (9601, 'ke-9601', '2026-05-01')" );
			st.executeUpdate( "INSERT INTO contract_module (cid, mid) VALUES (9601, 31)" );
		}
		// The value is given day first, while the database returns it year first; the assertion
		// below compares the same day.
		String answer = ContainerServer.admin( "module=contract&action=UpdateContractDate2&id=9601&value=30.06.2026" );
		assertTrue( answer, !answer.contains( "status=\"error\"" ) );

		// The demo module's page lists the events it has received, so the line proves delivery to
		// instance 31.
		String events = ContainerServer.get( "demo-module?events=1", null );
		assertTrue( events, events.contains( "ContractCloseEvent cid 9601 mid 31" ) );
		try( Connection con = ContainerServer.db(); Statement st = con.createStatement();
			 ResultSet rs = st.executeQuery( "SELECT date2 FROM contract WHERE id=9601" ) )
		{
			rs.next();
			assertEquals( "2026-06-30", rs.getString( 1 ) );
		}
	}
}
