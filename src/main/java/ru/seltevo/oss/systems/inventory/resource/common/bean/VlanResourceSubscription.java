/*
 * Bean for one VLAN subscription: a single VLAN number from a VLAN resource held by a subscriber
 * between two dates. Every property is written as an XML attribute.
 */
package ru.seltevo.oss.systems.inventory.resource.common.bean;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;

import ru.seltevo.common.model.Id;

public class VlanResourceSubscription extends Id
{
	/**
	 * The attribute takes the property name, whereas the IP subscription bean uses the short name
	 * ipResId.
	 */
	private int vlanResourseId;

	/**
	 * The single VLAN held, where an IP subscription holds a span of addresses.
	 */
	private int vlan;

	private Date dateFrom;

	private Date dateTo;

	private int subscriberId;

	private String subscriberTitle;

	@XmlAttribute
	public int getVlanResourseId()
	{
		return vlanResourseId;
	}

	public void setVlanResourseId( int vlanResourseId)
	{
		this.vlanResourseId = vlanResourseId;
	}

	@XmlAttribute
	public int getVlan()
	{
		return vlan;
	}

	public void setVlan( int vlan)
	{
		this.vlan = vlan;
	}

	@XmlAttribute
	public Date getDateFrom()
	{
		return dateFrom;
	}

	public void setDateFrom( Date dateFrom)
	{
		this.dateFrom = dateFrom;
	}

	@XmlAttribute
	public Date getDateTo()
	{
		return dateTo;
	}

	public void setDateTo( Date dateTo)
	{
		this.dateTo = dateTo;
	}

	@XmlAttribute
	public int getSubscriberId()
	{
		return subscriberId;
	}

	public void setSubscriberId( int subscriberId)
	{
		this.subscriberId = subscriberId;
	}

	@XmlAttribute
	public String getSubscriberTitle()
	{
		return subscriberTitle;
	}

	public void setSubscriberTitle( String subscriberTitle)
	{
		this.subscriberTitle = subscriberTitle;
	}
}
