package seltevo.billing.server.admin.resource.bean.ip;

import seltevo.billing.server.admin.resource.bean.ResourceUse;

/**
 * Use of (a part ip1..ip2 of) an IP range resource by an item of a contract
 * (ip_resource_use_&lt;mid&gt;).
 */
public class IPResourceRangeUse
	extends ResourceUse
{
	/**
	 * The used part ip1..ip2 lies within the range resource; both are unsigned 32-bit values held
	 * as long.
	 */
	private long ip1;
	private long ip2;
	private int itemId;

	public long getIp1()
	{
		return ip1;
	}

	public void setIp1( long ip1 )
	{
		this.ip1 = ip1;
	}

	public long getIp2()
	{
		return ip2;
	}

	public void setIp2( long ip2 )
	{
		this.ip2 = ip2;
	}

	public int getItemId()
	{
		return itemId;
	}

	public void setItemId( int itemId )
	{
		this.itemId = itemId;
	}
}
