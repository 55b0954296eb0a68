/*
 * Holds one assignment of a script to a contract between date1 and date2, with a free-text
 * comment. The deprecated upper-case ID accessors read and write the same fields as their Id
 * counterparts.
 */
package seltevo.billing.server.contract.bean;

import java.util.Calendar;

public class ContractScript
{

	private int id;

	private int contractId;

	private Calendar date1;

	private Calendar date2;

	private int scriptId;

	/**
	 * Starts as an empty string, so getComment returns null only after setComment(null).
	 */
	private String comment = "";

	public int getId()
	{
		return id;
	}
	
	/**
	 * Alias of getId kept for older callers; both return the same field.
	 */
	@Deprecated
	public int getID()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}
	
	@Deprecated
	public void setID(int id)
	{
		this.id = id;
	}

	public Calendar getDate1()
	{
		return date1;
	}

	public void setDate1(Calendar date1)
	{
		this.date1 = date1;
	}

	public void setScriptId(int scriptId)
	{
		this.scriptId = scriptId;
	}
	
	@Deprecated
	public void setScriptID(int scriptId)
	{
		this.scriptId = scriptId;
	}

	public void setDate2(Calendar date2)
	{
		this.date2 = date2;
	}

	public void setContractId(int contractId)
	{
		this.contractId = contractId;
	}
	
	@Deprecated
	public void setContractID(int contractId)
	{
		this.contractId = contractId;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}

	public Calendar getDate2()
	{
		return date2;
	}

	public int getScriptId()
	{
		return scriptId;
	}

	@Deprecated
	public int getScriptID()
	{
		return scriptId;
	}
	
	public int getContractId()
	{
		return contractId;
	}
	
	@Deprecated
	public int getContractID()
	{
		return contractId;
	}

	public String getComment()
	{
		return comment;
	}

}
