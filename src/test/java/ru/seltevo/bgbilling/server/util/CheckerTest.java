/*
 * Runs the Checker program against two prepared contracts and reads its mailed report from the
 * container's SMTP sink. Setup removes contracts whose titles start with two capitals and a dash,
 * and the rows of the fixed ids. It then inserts one contract meant to pass and one meant to be
 * listed by the checks the assertions name.
 */
package ru.seltevo.bgbilling.server.util;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

import seltevo.billing.server.container.ContainerServer;
import seltevo.billing.server.container.SmtpSink;

/**
 * The program Checker, run in the server's folder (its data/data.properties), checks the contracts and
 * mails the report to checker@mail.example: a HF contract lacking modules, with another parameter group, no
 * helpdesk mode and a negative balance is listed, the DU contract that fits passes.
 */
public class CheckerTest
{
	@Test
	public void reportMailed()
		throws Exception
	{
		SmtpSink sink = ContainerServer.start();
		try( Connection con = ContainerServer.db(); Statement st = con.createStatement() )
		{
			st.executeUpdate( "DELETE FROM contract WHERE title REGEXP '^[A-Z]{2}-'" );
			st.executeUpdate( "DELETE FROM contract_module WHERE cid IN (9401, 9402)" );
			st.executeUpdate( "DELETE FROM contract_balance WHERE cid IN (9401, 9402)" );
			st.executeUpdate( "DELETE FROM helpdesk_param_13 WHERE cid IN (9401, 9402)" );
			st.executeUpdate( "INSERT INTO contract (id, title, date1, pgid, title_pattern_id) VALUES "
				+ "(9401, 'DU-9401', '2026-01-01', 4, 1), (9402, 'HF-9402', '2026-01-01', 7, 1)" );
			// 9401 gets three modules and 9402 only one, and the report must list 9402 as lacking
			// modules.
			st.executeUpdate( "INSERT INTO contract_module (cid, mid) VALUES (9401, 6), (9401, 10), (9401, 17), (9402, 6)" );
			// The asserted -15.50000 equals 10 minus 25.5 from this row.
			st.executeUpdate( "INSERT INTO contract_balance (yy, mm, cid, summa1, summa3) VALUES (2026, 12, 9402, 10, 25.5)" );
			st.executeUpdate( "INSERT INTO helpdesk_param_13 (cid, name, value) VALUES (9401, 'mode.id', 'on')" );
		}
		// Cleared so that the poll below receives the mail from this run.
		sink.mails.clear();
		String out = ContainerServer.run( ContainerServer.DIR, "ru.seltevo.bgbilling.server.util.Checker" );

		String raw = sink.mails.poll( 30, TimeUnit.SECONDS );
		assertNotNull( out, raw );
		assertTrue( raw, raw.contains( "RCPT TO:<checker@mail.example>" ) );
		// The first line of the captured text is dropped before MIME parsing; ISO-8859-1 turns
		// each char back into exactly one byte.
		MimeMessage mail = new MimeMessage( Session.getInstance( new java.util.Properties() ),
			new ByteArrayInputStream( raw.substring( raw.indexOf( '\n' ) + 1 ).getBytes( StandardCharsets.ISO_8859_1 ) ) );
		String text = String.valueOf( mail.getContent() );
		assertTrue( text, text.contains( "HF-9402 [не все модули]" ) );
		assertTrue( text, text.contains( "по шаблону договора (^DU)...\tOK" ) );
		assertTrue( text, text.contains( "HF-9402 [-15.50000]" ) && text.contains( "Итого: -15.50000" ) );
	}
}
