/*
 * Builds and sends mail over SMTP with settings read once in the constructor. Both send methods go
 * through createMessage, which checks the host and recipient, opens a new session, and sets the
 * sender, recipients, subject and date; the caller then fills the body and send hands the message
 * to the transport. The text variant logs failures and wraps them in BGException; the Multipart
 * variant lets MessagingException through.
 */
package seltevo.billing.server.util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

/**
 * Sends mail through the SMTP server of the configuration: mail.smtp.host (mail.smtp.port,
 * optional), sender mail.from.email / mail.from.name, charset mail.encoding (UTF-8 by default).
 * The recipient string may hold several addresses separated by commas.
 */
public class MailMsg
{
	private static final Logger log = Logger.getLogger( MailMsg.class );

	private final String smtpHost;
	private final String smtpPort;
	private final String fromEmail;
	private final String fromName;
	private final String encoding;

	/**
	 * Keys without a value leave the field null. Only the charset has a default, so a missing host
	 * is reported at send time, not here.
	 */
	public MailMsg( ParameterMap setup )
	{
		smtpHost = setup.get( Setup.KEY_MAIL_SMTP_HOST, null );
		smtpPort = setup.get( "mail.smtp.port", null );
		fromEmail = setup.get( Setup.KEY_MAIL_FROM_EMAIL, null );
		fromName = setup.get( Setup.KEY_MAIL_FROM_NAME, null );
		encoding = setup.get( Setup.KEY_MAIL_ENCODING, "UTF-8" );
	}

	/**
	 * Sends a plain text message.
	 */
	public void sendMessage( String to, String subject, String text )
		throws BGException
	{
		try
		{
			MimeMessage message = createMessage( to, subject );
			message.setText( text == null ? "" : text, encoding );
			send( message );
		}
		catch( MessagingException e )
		{
			// Errors from the checks in createMessage, such as an empty recipient, end up here
			// too.
			log.error( "Error sending mail to " + to + ": " + e.getMessage(), e );
			throw new BGException( "Ошибка отправки почты: " + e.getMessage(), e );
		}
	}

	/**
	 * Sends a message with the given parts (text, attachments).
	 */
	public void sendMessage( String to, String subject, Multipart content )
		throws MessagingException
	{
		// Unlike the text variant, nothing is logged or wrapped here. A null subject still becomes
		// an empty one in createMessage.
		MimeMessage message = createMessage( to, subject );
		message.setContent( content );
		send( message );
	}

	private MimeMessage createMessage( String to, String subject )
		throws MessagingException
	{
		// Both checks throw before any session is made, so no connection is tried with a blank
		// host or recipient.
		if( Utils.isBlankString( smtpHost ) )
		{
			throw new MessagingException( "SMTP host is not set: key " + Setup.KEY_MAIL_SMTP_HOST );
		}
		if( Utils.isBlankString( to ) )
		{
			throw new MessagingException( "Recipient address is empty" );
		}

		Properties props = new Properties();
		props.put( "mail.smtp.host", smtpHost );
		if( Utils.notBlankString( smtpPort ) )
		{
			props.put( "mail.smtp.port", smtpPort.trim() );
		}
		props.put( "mail.mime.charset", encoding );

		// A new Session is made for every message. The port goes into it only when configured;
		// otherwise the mail library's default applies.
		Session session = Session.getInstance( props );
		MimeMessage message = new MimeMessage( session );

		if( Utils.notBlankString( fromEmail ) )
		{
			try
			{
				// With a display name, the name is encoded in the mail charset. If that charset is
				// unsupported, the fallback below sends the bare address.
				message.setFrom( Utils.notBlankString( fromName ) ? new InternetAddress( fromEmail, fromName, encoding ) : new InternetAddress( fromEmail ) );
			}
			catch( UnsupportedEncodingException e )
			{
				message.setFrom( new InternetAddress( fromEmail ) );
			}
		}
		else
		{
			// Without a configured sender, JavaMail fills the From address from the session's
			// defaults.
			message.setFrom();
		}

		// callers join several addresses with ";"
		List<InternetAddress> recipients = new ArrayList<InternetAddress>();
		for( String address : to.split( "[;,\\s]+" ) )
		{
			if( !address.isEmpty() )
			{
				recipients.add( new InternetAddress( address ) );
			}
		}
		message.setRecipients( Message.RecipientType.TO, recipients.toArray( new InternetAddress[0] ) );
		message.setSubject( subject == null ? "" : subject, encoding );
		message.setSentDate( new Date() );
		return message;
	}

	private void send( MimeMessage message )
		throws MessagingException
	{
		Transport.send( message );
	}
}
