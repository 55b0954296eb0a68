/*
 * Holds one row of a global script execution log: its time, title and data text, as a plain
 * mutable bean with no validation or defaults.
 */
package seltevo.billing.server.script.global.bean;

import java.util.Date;

/**
 * Запись лога выполнения глобального скрипта (таблицы log_gscript_process_YYYYMM).
 */
public class GlobalScriptLog
{
	private Date time;
	private String title;
	private String data;

	public Date getTime()
	{
		return time;
	}

	public void setTime( Date time )
	{
		this.time = time;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public String getData()
	{
		return data;
	}

	public void setData( String data )
	{
		this.data = data;
	}
}
