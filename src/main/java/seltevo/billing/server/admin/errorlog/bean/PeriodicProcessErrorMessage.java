package seltevo.billing.server.admin.errorlog.bean;

import java.util.Date;

/**
 * Error of a periodic (monthly) calculation, one row of periodic_errors:
 * calc_date = month, marker, subject, text, id, reg_time = registrationTime.
 * The text is a public field because {@link PeriodicErrorManager} appends to it while
 * collecting the errors of one run.
 */
public class PeriodicProcessErrorMessage
{
	/**
	 * The id stays 0 until setId is called.
	 */
	private int id;
	private Date month;
	private String marker;
	private String subject;
	/**
	 * getText returns the current value, including anything appended after construction.
	 */
	public String text;
	/**
	 * Defaults to the creation time; setRegistrationTime overrides it, for example with a stored
	 * reg_time.
	 */
	private Date registrationTime = new Date();

	public PeriodicProcessErrorMessage( Date month, String marker, String subject, String text )
	{
		this.month = month;
		this.marker = marker;
		this.subject = subject;
		this.text = text;
	}

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public Date getMonth()
	{
		return month;
	}

	public String getMarker()
	{
		return marker;
	}

	public String getSubject()
	{
		return subject;
	}

	public String getText()
	{
		return text;
	}

	public Date getRegistrationTime()
	{
		return registrationTime;
	}

	public void setRegistrationTime( Date registrationTime )
	{
		this.registrationTime = registrationTime;
	}
}
