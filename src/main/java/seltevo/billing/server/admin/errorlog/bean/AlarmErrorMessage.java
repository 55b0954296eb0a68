package seltevo.billing.server.admin.errorlog.bean;

/**
 * Alarm sent by {@link seltevo.billing.server.admin.errorlog.AlarmSender}: the key throttles
 * repeated alarms of one kind, subject and text go into the mail, the optional exception is
 * appended as a stack trace.
 */
public class AlarmErrorMessage
{
	private final String key;
	private final String subject;
	private final String text;
	private final Throwable throwable;

	/**
	 * An alarm without an exception.
	 */
	public AlarmErrorMessage( String key, String subject, String text )
	{
		this( key, subject, text, null );
	}

	/**
	 * A null key means the alarm is never throttled. A null text leaves the mail body with the
	 * date and header only.
	 */
	public AlarmErrorMessage( String key, String subject, String text, Throwable throwable )
	{
		this.key = key;
		this.subject = subject;
		this.text = text;
		this.throwable = throwable;
	}

	public String getKey()
	{
		return key;
	}

	public String getSubject()
	{
		return subject;
	}

	public String getText()
	{
		return text;
	}

	public Throwable getThrowable()
	{
		return throwable;
	}

	@Override
	public String toString()
	{
		return "[" + key + "] " + subject + ": " + text;
	}
}
