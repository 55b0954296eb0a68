/*
 * Data holder for one mode of a subscription type; every property is written as an XML attribute.
 * When a new subscription is saved, the service requires the mode's typeId to equal the
 * subscription's type. It also requires the current moment to lie within dateFrom..dateTo, tested
 * with TimeUtils.dateInRange.
 */
package ru.seltevo.oss.systems.inventory.subscription.common.bean;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;

import ru.seltevo.common.model.IdTitle;

/**
 * Режим подписки для типа подписки typeId: длительность периода (periodMode - единица,
 * periodValue - количество) и режим отписки, действует dateFrom..dateTo.
 */
public class SubscriptionMode
    extends IdTitle
{
    private int typeId;
    private Date dateFrom;
    private Date dateTo;
    /**
     * periodMode, periodValue and unsubscribeMode are stored as plain codes; this class does not
     * interpret them.
     */
    private int periodMode;
    private int periodValue;
    private int unsubscribeMode;

    @XmlAttribute
    public int getTypeId()
    {
        return typeId;
    }

    public void setTypeId( int typeId )
    {
        this.typeId = typeId;
    }

    @XmlAttribute
    public Date getDateFrom()
    {
        return dateFrom;
    }

    public void setDateFrom( Date dateFrom )
    {
        this.dateFrom = dateFrom;
    }

    @XmlAttribute
    public Date getDateTo()
    {
        return dateTo;
    }

    public void setDateTo( Date dateTo )
    {
        this.dateTo = dateTo;
    }

    @XmlAttribute
    public int getPeriodMode()
    {
        return periodMode;
    }

    public void setPeriodMode( int periodMode )
    {
        this.periodMode = periodMode;
    }

    @XmlAttribute
    public int getPeriodValue()
    {
        return periodValue;
    }

    public void setPeriodValue( int periodValue )
    {
        this.periodValue = periodValue;
    }

    @XmlAttribute
    public int getUnsubscribeMode()
    {
        return unsubscribeMode;
    }

    public void setUnsubscribeMode( int unsubscribeMode )
    {
        this.unsubscribeMode = unsubscribeMode;
    }
}
