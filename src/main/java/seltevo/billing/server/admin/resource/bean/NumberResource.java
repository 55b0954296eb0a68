/*
 * Holds one phone number resource as plain getters and setters on top of Resource's id, validity
 * dates and category; every field starts null, and no setter checks its value.
 */
package seltevo.billing.server.admin.resource.bean;

import java.util.Date;

/**
 * Phone number resource (number_resource_&lt;mid&gt;); the contract fields and the reservation are
 * filled by the queries that join the number's current use.
 */
public class NumberResource
	extends Resource
{
	/**
	 * The number is kept as text, so leading zeros or a plus sign stay as given.
	 */
	private String number;
	private String contractTitle;
	private String contractComment;
	/**
	 * Null unless set; the getter hands back the same Date object.
	 */
	private Date dateReserve;
	private String reserveComment;

	public String getNumber()
	{
		return number;
	}

	public void setNumber( String number )
	{
		this.number = number;
	}

	public String getContractTitle()
	{
		return contractTitle;
	}

	public void setContractTitle( String contractTitle )
	{
		this.contractTitle = contractTitle;
	}

	public String getContractComment()
	{
		return contractComment;
	}

	public void setContractComment( String contractComment )
	{
		this.contractComment = contractComment;
	}

	public Date getDateReserve()
	{
		return dateReserve;
	}

	public void setDateReserve( Date dateReserve )
	{
		this.dateReserve = dateReserve;
	}

	public String getReserveComment()
	{
		return reserveComment;
	}

	public void setReserveComment( String reserveComment )
	{
		this.reserveComment = reserveComment;
	}
}
