/*
 * Holds one RADIUS attribute as a numeric code plus a raw byte array and its length, and converts
 * that value to and from text. The conversion depends on the type number the RadiusAttributes
 * dictionary records for the code: 0 reads the bytes as ISO-8859-1 text, 1 as an integer printed
 * unsigned, and 2 as an IP address packed into an int. RadiusAttributes.init must have run before
 * toString or loadFromString, since both look the code up in that static dictionary.
 */
package seltevo.billing.server.radius;

import seltevo.billing.common.IPUtils;

import ru.seltevo.common.Utils;

/**
 * RADIUS attribute with its raw value
 */
public class RadiusAttribute
{

	/**
	 * Kept apart from byteValue; every setter updates both, and setIntValue fixes it at 4.
	 */
	protected int length;
	protected byte[] byteValue;
	protected final int code;
	private AttributeParams attributeParams;

	public RadiusAttribute( final int code)
	{
		this.code = code;
	}

	public final int getIntValue()
	{
		return Utils.convertBytesToInt(byteValue);
	}

	public final void setIntValue( final int value)
	{
		byteValue = Utils.convertIntToBytes(value);
		length = 4;
	}

	public String getStringValue()
	{
		String result = null;
		if (byteValue != null) {
			try {
				result = new String(byteValue, "ISO-8859-1");
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return result;
	}

	public void setStringValue( String value)
	{
		length = value.length();
		try {
			byteValue = value.getBytes("ISO-8859-1");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final byte[] getByteValue()
	{
		return byteValue;
	}

	public final void setByteValue( final byte[] value)
	{
		length = value.length;
		byteValue = value;
	}

	public final int getAttrLength()
	{
		return length;
	}

	public final int getAttrCode()
	{
		return code;
	}

	@Override
	public String toString()
	{
		String result = "undef";
		// Looks the code up only in the standard table, so a code missing there prints as undef.
		AttributeParams attribute = RadiusAttributes.getAttributeParams(code);
		if (attribute != null)
		{
			result = valueToString(attribute);
		}

		return result;
	}

	protected String valueToString( AttributeParams attribute)
	{
		String result = "undef";
		switch (attribute.getType())
		{
			case 0 :
				result = getStringValue();
			break;

			case 1 :
				// Example: an int of -1 (all four bytes set) is printed as 4294967295, not -1.
				result = String.valueOf(Utils.unsignedIntToLong(getIntValue()));
			break;

			case 2 :
				result = IPUtils.convertIpToString(getIntValue());
			break;
		}
		// A type outside 0 to 2 leaves undef.
		return result;
	}

	public void loadFromString( String value)
	{
		AttributeParams attribute = RadiusAttributes.getAttributeParams(code);
		if (attribute != null)
			valueFromString(attribute, value);
	}

	protected void valueFromString( AttributeParams attribute, String value)
	{
		switch (attribute.getType())
		{
			case 0 :
				setStringValue(value);
			break;

			case 1 :
				setIntValue(Utils.parseInt(value, -1));
			break;

			case 2 :
				setIntValue(IPUtils.convertStringIPtoInt(value));
			break;
		}
	}

    @Override public RadiusAttribute clone()
    {
		// The copy gets its own byte array, so later changes to one attribute's bytes do not reach
		// the other; attributeParams is not carried over.
		RadiusAttribute result = new RadiusAttribute(code);
		result.byteValue = new byte[byteValue.length];
		result.length = length;
		System.arraycopy(byteValue, 0, result.byteValue,0, byteValue.length);
		return result;
	}

	public final AttributeParams getAttributeParams()
	{
		return attributeParams;
	}

	public final void setAttributeParams(AttributeParams attributeParams)
	{
		this.attributeParams = attributeParams;
	}
}
