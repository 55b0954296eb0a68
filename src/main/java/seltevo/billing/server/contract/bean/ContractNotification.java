/*
 * Serializable bean for one subscriber notification with plain accessors;
 * ContractNotificationManager fills it from a row and writes it back field by field.
 */
package seltevo.billing.server.contract.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * Уведомление абонента в личном кабинете (строка contract_notification: id, cid, dt, title, text,
 * is_read).
 */
public class ContractNotification
	implements Serializable
{
	/**
	 * -1 marks a notification not yet saved; updateNotification treats any id of zero or below as
	 * new, inserts it and writes the generated id back here.
	 */
	private int id = -1;
	private int contractId;
	private Date date;
	private String title;
	private String text;
	/** Прочитано абонентом */
	private boolean read;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public int getContractId()
	{
		return contractId;
	}

	public void setContractId( int contractId )
	{
		this.contractId = contractId;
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

	public String getText()
	{
		return text;
	}

	public void setText( String text )
	{
		this.text = text;
	}

	public boolean isRead()
	{
		return read;
	}

	public void setRead( boolean read )
	{
		this.read = read;
	}
}
