package seltevo.billing.server.admin.resource.bean.ip;

import seltevo.billing.server.admin.resource.bean.Resource;

/**
 * IP address range resource (ip_resource_range_&lt;mid&gt;): addresses ip1..ip2 as unsigned 32 bit
 * values; itemId is the using item when the range is a busy part of a resource.
 */
public class IPResourceRange
	extends Resource
{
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
