package seltevo.billing.server.admin.errorlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

import seltevo.billing.server.container.ContainerServer;
import seltevo.billing.server.container.SmtpSink;

/**
 * The server's DatabaseCheckTask (every 10 s) cannot reach the slave base 1 of the configuration: AlarmSender
 * mails the alarm to mail.to.email through the SMTP sink once, and not again for the same key while the slave
 * stays down.
 */
public class AlarmTest
{
	/**
	 * The sink keeps the whole SMTP dialogue, and the message data starts on the line after the
	 * last RCPT TO. ISO-8859-1 turns each char back into one byte.
	 */
	static MimeMessage parse( String raw )
		throws Exception
	{
		String data = raw.substring( raw.indexOf( '\n', raw.lastIndexOf( "RCPT TO:" ) ) + 1 );
		return new MimeMessage( Session.getInstance( new java.util.Properties() ), new ByteArrayInputStream( data.getBytes( StandardCharsets.ISO_8859_1 ) ) );
	}

	@Test
	public void slaveDownAlarmIsMailedOnce()
		throws Exception
	{
		SmtpSink sink = ContainerServer.start();
		String raw = null;
		// Waits up to 60 s and skips mails that are not the alarm.
		long until = System.currentTimeMillis() + 60000;
		while( raw == null && System.currentTimeMillis() < until )
		{
			String m = sink.mails.poll( 5, TimeUnit.SECONDS );
			if( m != null && m.contains( "alarm@localhost" ) )
			{
				raw = m;
			}
		}
		assertNotNull( "no alarm mail", raw );
		MimeMessage mail = parse( raw );
		assertEquals( "Ошибка соединения с Slave базой данных", mail.getSubject() );
		assertTrue( String.valueOf( mail.getContent() ), String.valueOf( mail.getContent() ).contains( "Slave" ) );

		// the check runs again every 10 s; the same alarm is not mailed again
		String again = sink.mails.poll( 25, TimeUnit.SECONDS );
		// A mail with another subject may arrive. Only a repeat of this subject fails. 25 s covers
		// at least two more check runs at 10 s.
		assertTrue( again == null || !parse( again ).getSubject().equals( mail.getSubject() ) );
	}
}
