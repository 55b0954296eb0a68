/*
 * Carries one record of a contract script run for display: contract, time, event title and the
 * script's output, as plain serializable get/set fields.
 */
package ru.seltevo.bgbilling.kernel.contract.script.common.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * Запись журнала выполнения скриптов договора (таблицы log_function_process_YYYYMM).
 */
public class ContractScriptLog
	implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Contract id the run belongs to; it stays zero until setCid is called.
	 */
	private int cid;
	/** Время выполнения. */
	private Date date;
	/** Название события/функции. */
	private String title;
	/** Вывод скрипта. */
	private String data;

	public int getCid()
	{
		return cid;
	}

	public void setCid( int cid )
	{
		this.cid = cid;
	}

	public Date getDate()
	{
		return date;
	}

	public void setDate( Date date )
	{
		this.date = date;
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
