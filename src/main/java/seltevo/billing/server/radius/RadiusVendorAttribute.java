/*
 * Vendor-Specific attribute keyed by vendor code plus attribute code; its text form is looked up
 * in the RadiusAttributes dictionary, and clone gives the new attribute its own copy of the value
 * bytes.
 */
package seltevo.billing.server.radius;

/**
 * Vendor-Specific attribute of the old RADIUS API: code is the vendor's attribute code.
 */
public class RadiusVendorAttribute
	extends RadiusAttribute
{
	protected final int vendorCode;

	public RadiusVendorAttribute( final int vendorCode, final int code )
	{
		super( code );
		this.vendorCode = vendorCode;
	}

	public final int getVendorCode()
	{
		return vendorCode;
	}

	@Override
	public String toString()
	{
		AttributeParams attribute = RadiusAttributes.getVendorAttributeParams( vendorCode, code );
		// A pair missing from the dictionary prints as "undef".
		return attribute != null ? valueToString( attribute ) : "undef";
	}

	@Override
	public void loadFromString( String value )
	{
		AttributeParams attribute = RadiusAttributes.getVendorAttributeParams( vendorCode, code );
		// An unknown pair loads nothing and leaves the value unchanged.
		if( attribute != null )
			valueFromString( attribute, value );
	}

	@Override
	public RadiusVendorAttribute clone()
	{
		RadiusVendorAttribute result = new RadiusVendorAttribute( vendorCode, code );
		result.setByteValue( getByteValue().clone() );
		return result;
	}
}
