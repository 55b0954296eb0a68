/*
 * Holds one address split into text parts, plus the id of its house row, as a mutable bean that is
 * filled and read field by field. Every field starts as null except houseId, which starts at 0.
 */
package seltevo.billing.server.admin.bean;

/**
 * Parts of an address as texts, the way address parameters are shown and formatted
 * (AddressUtils.getAddress fills a format pattern from them).
 */
public class AddressStruct
{
	/**
	 * All text parts are stored exactly as given, null or blank included, with no trimming or
	 * checks.
	 */
	private String index;
	private String city;
	private String area;
	private String quarter;
	private String street;
	private String house;
	private String frac;
	private String flat;
	private String room;
	private String pod;
	private String floor;
	private String comment;
	/**
	 * Kept apart from the parts: the part setters do not recompute it, so a caller that changes a
	 * part must set this text again.
	 */
	private String fullAddress;
	/**
	 * Not tied to the text fields, so it can disagree with them if only one side is updated.
	 */
	private int houseId;

	/**
	 * Postal index
	 */
	public String getIndex()
	{
		return index;
	}

	public void setIndex( String index )
	{
		this.index = index;
	}

	public String getCity()
	{
		return city;
	}

	public void setCity( String city )
	{
		this.city = city;
	}

	public String getArea()
	{
		return area;
	}

	public void setArea( String area )
	{
		this.area = area;
	}

	public String getQuarter()
	{
		return quarter;
	}

	public void setQuarter( String quarter )
	{
		this.quarter = quarter;
	}

	public String getStreet()
	{
		return street;
	}

	public void setStreet( String street )
	{
		this.street = street;
	}

	/**
	 * House number
	 */
	public String getHouse()
	{
		return house;
	}

	public void setHouse( String house )
	{
		this.house = house;
	}

	/**
	 * House number suffix, e.g. "/1"
	 */
	public String getFrac()
	{
		return frac;
	}

	public void setFrac( String frac )
	{
		this.frac = frac;
	}

	public String getFlat()
	{
		return flat;
	}

	public void setFlat( String flat )
	{
		this.flat = flat;
	}

	public String getRoom()
	{
		return room;
	}

	public void setRoom( String room )
	{
		this.room = room;
	}

	/**
	 * Entrance
	 */
	public String getPod()
	{
		return pod;
	}

	public void setPod( String pod )
	{
		this.pod = pod;
	}

	public String getFloor()
	{
		return floor;
	}

	public void setFloor( String floor )
	{
		this.floor = floor;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	/**
	 * Formatted address text
	 */
	public String getFullAddress()
	{
		return fullAddress;
	}

	public void setFullAddress( String fullAddress )
	{
		this.fullAddress = fullAddress;
	}

	/**
	 * Id of the address_house row
	 */
	public int getHouseId()
	{
		return houseId;
	}

	public void setHouseId( int houseId )
	{
		this.houseId = houseId;
	}
}
