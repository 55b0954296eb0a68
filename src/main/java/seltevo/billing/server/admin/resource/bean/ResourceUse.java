/*
 * Holds one use of a resource as plain fields with getters and setters; the ids start at 0 and the
 * dates and texts at null, and no setter checks its value.
 */
package seltevo.billing.server.admin.resource.bean;

import java.util.Date;

/**
 * Use of a resource by a contract from dateFrom to dateTo (null - open), with the contract title and
 * comment for display.
 */
public class ResourceUse
{
	/**
	 * Id of the used resource; stays 0 until set.
	 */
	private int resourceId;
	private Date dateFrom;
	/**
	 * Dates are stored by reference, not copied, so a caller that changes a Date it passed in or
	 * got back changes this use as well.
	 */
	private Date dateTo;
	private int contractId;
	private String contractTitle;
	private String contractComment;

	public int getResourceId()
	{
		return resourceId;
	}

	public void setResourceId( int resourceId )
	{
		this.resourceId = resourceId;
	}

	public Date getDateFrom()
	{
		return dateFrom;
	}

	public void setDateFrom( Date dateFrom )
	{
		this.dateFrom = dateFrom;
	}

	public Date getDateTo()
	{
		return dateTo;
	}

	public void setDateTo( Date dateTo )
	{
		this.dateTo = dateTo;
	}

	public int getContractId()
	{
		return contractId;
	}

	public void setContractId( int contractId )
	{
		this.contractId = contractId;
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
}
