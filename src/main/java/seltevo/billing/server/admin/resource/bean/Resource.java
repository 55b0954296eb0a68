package seltevo.billing.server.admin.resource.bean;

import java.util.Date;

/**
 * Resource of a module (row of a resource table): valid from dateFrom to dateTo (null - open),
 * in the category categoryId.
 */
public class Resource
{
	private int id;
	/**
	 * The bounds are held as given; a null bound leaves that side of the period open.
	 */
	private Date dateFrom;
	private Date dateTo;
	/**
	 * An int, so a resource with no category set reads as 0.
	 */
	private int categoryId;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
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

	public int getCategoryId()
	{
		return categoryId;
	}

	public void setCategoryId( int categoryId )
	{
		this.categoryId = categoryId;
	}
}
