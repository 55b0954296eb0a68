/*
 * Reuses IntegerInfo's integer handling for an address attribute and changes only how the value
 * prints.
 */
package ru.seltevo.bgbilling.kernel.network.radius.info;

import seltevo.billing.common.IPUtils;

import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttributeInfo;
import ru.seltevo.bgbilling.kernel.network.tlv.Tlv;

public class IpAddrInfo extends IntegerInfo
{
	public IpAddrInfo( int vendor, int code, String name, Element attr, List<RadiusAttributeInfo<?>> children )
	{
		super( vendor, code, name, 10, attr, children );
	}

	@Override
	public String valueToString( Tlv<?, Integer> attribute )
	{
		// The text comes from IPUtils.convertIpToString on the stored integer.
		return IPUtils.convertIpToString( attribute.getValue() );
	}
}
