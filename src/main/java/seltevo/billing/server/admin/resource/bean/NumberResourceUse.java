package seltevo.billing.server.admin.resource.bean;

import java.util.Date;

/**
 * Use of a phone number (number_resource_use_&lt;mid&gt;): besides the contract period, the date the
 * number stays reserved after the use ends, a comment and the user who reserved it.
 */
public class NumberResourceUse
	extends ResourceUse
{
	private Date dateReserve;
	/**
	 * The comment belongs to the reservation, not to the contract use.
	 */
	private String comment;
	/**
	 * An int, so an unset user reads as 0, not null.
	 */
	private int userId;

	public Date getDateReserve()
	{
		return dateReserve;
	}

	public void setDateReserve( Date dateReserve )
	{
		this.dateReserve = dateReserve;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	public int getUserId()
	{
		return userId;
	}

	public void setUserId( int userId )
	{
		this.userId = userId;
	}
}
