/*
 * Plain mutable bean for one loader source, with getters and setters over its fields and a static
 * mapping from a numeric collector type to a data-log format name; the setters do no checks, so
 * any value, null included, is stored as given.
 */
package seltevo.billing.server.load.bean;

import java.util.Calendar;

import ru.seltevo.common.model.Idable;

/**
 * Источник данных загрузчика (строка таблицы source): хост FTP (тип 1, "host[:port][/folder]")
 * или локальный каталог (тип 2), откуда берутся часовые файлы yyyy/MM/dd_HH.zip модуля mid.
 */
public class Source
	implements Idable
{
	private int id;
	private int mid;
	private String title;
	private String comment;
	private int type;
	private String hostOrDir;
	private String user;
	private String pswd;
	/**
	 * date1 and date2 keep the Calendar references passed in, so a caller that later changes such
	 * a Calendar also changes this source's dates.
	 */
	private Calendar date1;
	private Calendar date2;
	private String config;

	/**
	 * Name of the data-log format of a collector source type (the numbers of IPDataLog.IPDataLogType):
	 * 1 - netflow, 2 - sflow, 3 - snmp, 4 - netflow9.
	 */
	public static String typeToName( int type )
	{
		switch( type )
		{
			case 2:
				return "sflow";
			case 3:
				return "snmp";
			case 4:
				return "netflow9";
			default:
				// Any number other than 2, 3 or 4, including 1, 0 and negatives, falls through to
				// netflow, so an unknown type never fails.
				return "netflow";
		}
	}

	/**
	 * Implements Idable; it returns 0 until setId is called, since an int field starts at zero.
	 */
	@Override
	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public int getMid()
	{
		return mid;
	}

	public void setMid( int mid )
	{
		this.mid = mid;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	public int getType()
	{
		return type;
	}

	public void setType( int type )
	{
		this.type = type;
	}

	public String getHostOrDir()
	{
		return hostOrDir;
	}

	public void setHostOrDir( String hostOrDir )
	{
		this.hostOrDir = hostOrDir;
	}

	public String getUser()
	{
		return user;
	}

	public void setUser( String user )
	{
		this.user = user;
	}

	public String getPswd()
	{
		return pswd;
	}

	public void setPswd( String pswd )
	{
		this.pswd = pswd;
	}

	public Calendar getDate1()
	{
		return date1;
	}

	public void setDate1( Calendar date1 )
	{
		this.date1 = date1;
	}

	public Calendar getDate2()
	{
		return date2;
	}

	public void setDate2( Calendar date2 )
	{
		this.date2 = date2;
	}

	public String getConfig()
	{
		return config;
	}

	public void setConfig( String config )
	{
		this.config = config;
	}
}
