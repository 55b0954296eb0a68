/*
 * Holds a subnet as raw address bytes plus a prefix length; JAXB binds them as the attributes
 * subnet and mask, and toString prints address/prefix.
 */
package ru.seltevo.common.inet;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Subnet: address and mask (prefix length).
 */
public class IpNet
{
	protected byte[] subnet;

	protected int mask;

	public IpNet()
	{}

	public IpNet( byte[] subnet, int mask )
	{
		this.subnet = subnet;
		this.mask = mask;
	}

	@XmlAttribute( name = "subnet" )
	public byte[] getSubnet()
	{
		return subnet;
	}

	public void setSubnet( byte[] subnet )
	{
		this.subnet = subnet;
	}

	@XmlAttribute( name = "mask" )
	public int getMask()
	{
		return mask;
	}

	public void setMask( int mask )
	{
		this.mask = mask;
	}

	@Override
	public String toString()
	{
		// The address text comes from IpAddress.toString; a mask of 24 adds the suffix "/24".
		return IpAddress.toString( subnet ) + "/" + mask;
	}
}
