package seltevo.billing.server.radius;

/**
 * Dictionary entry of one attribute of the old RADIUS API ({@link RadiusAttributes}).
 */
public class AttributeParams
{
	private final String name;
	/** 0 - string, 1 - integer, 2 - ipaddr. */
	private final int type;
	private final int vendor;
	private final int code;
	/** Vendor attribute value is written as "name=value". */
	private final boolean add;

	/**
	 * No argument is checked, so a type outside 0 - 2 is kept as given.
	 */
	public AttributeParams( String name, int type, int vendor, int code, boolean add )
	{
		this.name = name;
		this.type = type;
		this.vendor = vendor;
		this.code = code;
		this.add = add;
	}

	public String getName()
	{
		return name;
	}

	public int getType()
	{
		return type;
	}

	public int getVendor()
	{
		return vendor;
	}

	public int getCode()
	{
		return code;
	}

	public boolean isAdd()
	{
		return add;
	}

	@Override
	public String toString()
	{
		// Only the name is returned; type, vendor and code do not appear.
		return name;
	}
}
