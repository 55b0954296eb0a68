package seltevo.billing.server.contract.object.bean;

/**
 * Значение адресного параметра (object_param_value_address): link to the house (hid, 0 for a
 * free-text address), flat, room, entrance (pod), floor, the formatted address text, comment and
 * the key of the format the text was built with.
 */
public class AddressParamValue
	extends ParamValue
{
	/**
	 * 0 or below means a free-text address with no house link.
	 */
	private int houseId;
	private String flat;
	private String room;
	private int pod;
	private int floor;
	private String address;
	private String comment;
	private String formatKey;

	public int getHouseId()
	{
		return houseId;
	}

	public void setHouseId( int houseId )
	{
		this.houseId = houseId;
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

	public int getPod()
	{
		return pod;
	}

	public void setPod( int pod )
	{
		this.pod = pod;
	}

	public int getFloor()
	{
		return floor;
	}

	public void setFloor( int floor )
	{
		this.floor = floor;
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress( String address )
	{
		this.address = address;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	public String getFormatKey()
	{
		return formatKey;
	}

	public void setFormatKey( String formatKey )
	{
		this.formatKey = formatKey;
	}

	/**
	 * True when neither a house nor an address text is set.
	 */
	public boolean isEmpty()
	{
		// House 0 with text set, or house 12 with no text, both count as filled; only house <= 0
		// with null or empty text is empty.
		return houseId <= 0 && (address == null || address.length() == 0);
	}

	@Override
	public String toString()
	{
		// May return null when no address text has been built.
		return address;
	}
}
