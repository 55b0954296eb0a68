/*
 * Record of one contract's subscription to a subscription type: its period, its mode, when it was
 * taken out and cancelled, and by which user. SubscriptionServiceImpl.subscriptionUpdate fills
 * timeFrom, subscribeTime, unsubscribeTime and userId for new subscriptions (id 0 or below).
 * Existing subscriptions are passed straight to the DAO. Every property is written as an XML
 * attribute.
 */
package ru.seltevo.oss.systems.inventory.subscription.common.bean;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;

import ru.seltevo.common.model.Id;

/**
 * Подписка договора на тип подписки (typeId) в режиме subscribeMode на период timeFrom..timeTo.
 */
public class Subscription
    extends Id
{
    private int contractId;
    /**
     * Услуга договора, к которой относится подписка (0 - нет).
     */
    private int servId;
    /**
     * When a new subscription is saved, the service looks up the mode by subscribeMode and refuses
     * it unless that mode's typeId equals this typeId.
     */
    private int typeId;
    private String typeTitle;
    /**
     * For a new subscription the service sets timeFrom to the current moment only when it is null;
     * a start given by the caller is kept.
     */
    private Date timeFrom;
    private Date timeTo;
    /**
     * Режим подписки (код {@link SubscriptionMode}).
     */
    private int subscribeMode;
    /**
     * Когда подписка оформлена.
     */
    private Date subscribeTime;
    /**
     * Когда подписка отменена.
     */
    private Date unsubscribeTime;
    /**
     * The service overwrites this with its own user on every new subscription, ignoring what the
     * caller sent.
     */
    private int userId;

    @XmlAttribute
    public int getContractId()
    {
        return contractId;
    }

    public void setContractId( int contractId )
    {
        this.contractId = contractId;
    }

    @XmlAttribute
    public int getServId()
    {
        return servId;
    }

    public void setServId( int servId )
    {
        this.servId = servId;
    }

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
    public String getTypeTitle()
    {
        return typeTitle;
    }

    public void setTypeTitle( String typeTitle )
    {
        this.typeTitle = typeTitle;
    }

    @XmlAttribute
    public Date getTimeFrom()
    {
        return timeFrom;
    }

    public void setTimeFrom( Date timeFrom )
    {
        this.timeFrom = timeFrom;
    }

    @XmlAttribute
    public Date getTimeTo()
    {
        return timeTo;
    }

    public void setTimeTo( Date timeTo )
    {
        this.timeTo = timeTo;
    }

    @XmlAttribute
    public int getSubscribeMode()
    {
        return subscribeMode;
    }

    public void setSubscribeMode( int subscribeMode )
    {
        this.subscribeMode = subscribeMode;
    }

    @XmlAttribute
    public Date getSubscribeTime()
    {
        return subscribeTime;
    }

    public void setSubscribeTime( Date subscribeTime )
    {
        this.subscribeTime = subscribeTime;
    }

    @XmlAttribute
    public Date getUnsubscribeTime()
    {
        return unsubscribeTime;
    }

    public void setUnsubscribeTime( Date unsubscribeTime )
    {
        this.unsubscribeTime = unsubscribeTime;
    }

    @XmlAttribute
    public int getUserId()
    {
        return userId;
    }

    public void setUserId( int userId )
    {
        this.userId = userId;
    }
}
