package seltevo.billing.server.admin.integration.bean;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

/**
 * Register of payments (type 0) or charges (type 1) loaded from a file (row of payment_register):
 * its date, the pattern it was loaded with, the count of loaded and bad lines, the total, the load
 * log and whether its items are posted to the contracts.
 */
public class Register
{
	private int id;
	/**
	 * 0 means payments and 1 means charges.
	 */
	private int registerType;
	/**
	 * The text fields default to "" and summ to zero, so a new register returns no null from them;
	 * loadTime and date stay null until set.
	 */
	private String title = "";
	private Calendar loadTime;
	private Date date;
	private String patternTitle = "";
	/**
	 * Count of loaded lines; errorCount holds the lines that could not be loaded.
	 */
	private int stringsCount;
	private int errorCount;
	private BigDecimal summ = BigDecimal.ZERO;
	private String loadLog = "";
	/**
	 * true once the items are posted to the contracts.
	 */
	private boolean processed;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public int getRegisterType()
	{
		return registerType;
	}

	public void setRegisterType( int registerType )
	{
		this.registerType = registerType;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public Calendar getLoadTime()
	{
		return loadTime;
	}

	public void setLoadTime( Calendar loadTime )
	{
		this.loadTime = loadTime;
	}

	public Date getDate()
	{
		return date;
	}

	public void setDate( Date date )
	{
		this.date = date;
	}

	public String getPatternTitle()
	{
		return patternTitle;
	}

	public void setPatternTitle( String patternTitle )
	{
		this.patternTitle = patternTitle;
	}

	public int getStringsCount()
	{
		return stringsCount;
	}

	public void setStringsCount( int stringsCount )
	{
		this.stringsCount = stringsCount;
	}

	public int getErrorCount()
	{
		return errorCount;
	}

	public void setErrorCount( int errorCount )
	{
		this.errorCount = errorCount;
	}

	public BigDecimal getSumm()
	{
		return summ;
	}

	public void setSumm( BigDecimal summ )
	{
		this.summ = summ;
	}

	public String getLoadLog()
	{
		return loadLog;
	}

	public void setLoadLog( String loadLog )
	{
		this.loadLog = loadLog;
	}

	public boolean isProcessed()
	{
		return processed;
	}

	public void setProcessed( boolean processed )
	{
		this.processed = processed;
	}
}
