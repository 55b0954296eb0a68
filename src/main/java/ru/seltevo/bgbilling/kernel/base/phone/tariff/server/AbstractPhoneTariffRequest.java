/*
 * Holds the input and working state for pricing one call as it passes through the phone tariff
 * tree nodes. The call data (type, ports, numbers, time) comes in through setters. Prefix nodes
 * consume the numbers into remainder fields and may set zone and destination. The cost map node
 * supplies a lookup cost, and cost nodes write the result into the client or operator service
 * cost. A copy constructor makes a fresh child request, which the operator-tree node runs
 * separately.
 */
package ru.seltevo.bgbilling.kernel.base.phone.tariff.server;

import seltevo.billing.server.tariff.VoiceTariffConfig;
import seltevo.billing.server.tariff.voice.calc.ZoneDestFindRequest;

import java.math.BigDecimal;
import java.util.Calendar;

import ru.seltevo.bgbilling.kernel.tariff.tree.server.AbstractTariffRequest;

/**
 * Запрос на расчет стоимости звонка.
 */
public class AbstractPhoneTariffRequest<C extends AbstractPhoneTariffRequest.AbstractPhoneServiceCost>
        extends AbstractTariffRequest<C>
{

    /**
     * Cost record for one service. Beyond the base cost it holds how that cost was chosen: unit,
     * source, default acceptance and tree level, an optional add-cost node and a config.
     */
    public static class AbstractPhoneServiceCost
            extends AbstractTariffRequest.ServiceCost
            implements Cloneable
    {
        public AbstractPhoneServiceCost(int serviceId, Calendar serviceStart, Calendar serviceEnd, Calendar date1, Calendar date2, long amount)
        {
            super(serviceId, serviceStart, serviceEnd, date1, date2, amount);
        }

        /**
         * Only the six constructor values are passed, so the fields declared below start at their
         * initial values in the copy.
         */
        public AbstractPhoneServiceCost newCost()
        {
            return new AbstractPhoneServiceCost(serviceId, serviceStart, serviceEnd, date1, date2, amount);
        }

        /**
         * Both -1 values mean "not set yet". ExecuteOperatorTariffTreeNode treats only values
         * above 0 as set.
         */
        protected int costType = -1;
        protected int costSource = -1;

        /**
         * Set by AddCallCostTariffTreeNode when it runs with a configured cost.
         */
        protected AddCallCostTariffTreeNode addCost = null;
        protected int costMapItemId;
        protected boolean acceptDefault = false;
        /**
         * Tree level at which a default cost was accepted; -1 when the current cost is not a
         * default. A default node at a shallower level may replace it.
         */
        protected int acceptLevel = -1;
        protected VoiceTariffConfig config = null;

        public int getCostType()
        {
            return costType;
        }

        public int getCostSource()
        {
            return costSource;
        }

        public boolean isAcceptDefault()
        {
            return acceptDefault;
        }

        public int getAcceptLevel()
        {
            return acceptLevel;
        }

        public VoiceTariffConfig getConfig()
        {
            return config;
        }

        public int getCostMapItemId()
        {
            return costMapItemId;
        }

        public AddCallCostTariffTreeNode getAddCost()
        {
            return addCost;
        }
    }

    // идентификатор чертежа тарификации
    protected int itemId;
    // тип соединения
    protected int callType;
    // порты
    protected String portFrom;
    protected String portTo;
    // номера телефона
    protected String phoneFrom;
    protected String phoneTo;

    // исходный номер, введенный пользователем
    protected String phoneOriginalTo;

    /**
     * Part of the calling number left after NFromPrefixTariffTreeNode has matched prefixes. While
     * it is null, the next match starts from phoneFrom.
     */
    protected String phoneFromRest;
    /**
     * Same as above for the called number, consumed by NPrefixTariffTreeNode.
     */
    protected String phoneToRest;
    // стоимость в коде расчетной базы (если определен)
    protected BigDecimal costMapCost;
    /**
     * Id of the cost map item that supplied costMapCost. A cost node with cost_source costMap
     * copies it into the service cost.
     */
    protected int costMapItemId;
    // кэш стоимостей услуги у оператора
    public C operServiceCost;

    /**
     * Zone and destination start at 0 and are set by prefix nodes with positive values. The
     * destination can also be set by the cost map lookup.
     */
    protected int zone;
    protected int dest;

    ZoneDestFindRequest zoneDestFindRequest;

    public AbstractPhoneTariffRequest(int mid, int cid, int sessionId)
    {
        super(mid, cid, sessionId);
    }

    /**
     * Copies only the call identity, type, time, ports and numbers. Remainders, cost map results,
     * zone and destination start unset. Both service costs of req must be non-null, because
     * newCost is called on each.
     */
    protected AbstractPhoneTariffRequest(AbstractPhoneTariffRequest<C> req)
    {
        super(req.mid, req.cid, req.sessionId);
        this.setItemId(req.itemId);
        this.setCallType(req.callType);
        this.setTime(req.getTime());
        this.setPhoneFrom(req.phoneFrom);
        this.setPhoneTo(req.phoneTo);
        this.setPhoneOriginalTo(req.phoneOriginalTo);
        this.setPortFrom(req.portFrom);
        this.setPortTo(req.portTo);

        // Fresh cost records are used so the child request's nodes cannot change the parent's
        // costs. Only the client one is registered with addServiceCost.
        this.serviceCost = (C) req.serviceCost.newCost();
        this.operServiceCost = (C) req.operServiceCost.newCost();

        this.addServiceCost(this.serviceCost);
    }

    /**
     * Used by ExecuteOperatorTariffTreeNode to run an operator tree on a separate request.
     */
    protected AbstractPhoneTariffRequest<C> newRequest()
    {
        return new AbstractPhoneTariffRequest<C>(this);
    }

    public void setItemId(int itemId)
    {
        this.itemId = itemId;
    }

    /**
     * Устанавливает тип соединения.
     */
    public void setCallType(int callType)
    {
        this.callType = callType;
    }

    public int getCallType()
    {
        return callType;
    }

    public String getPortFrom()
    {
        return portFrom;
    }

    public void setPortFrom(String portFrom)
    {
        this.portFrom = portFrom;
    }

    public String getPortTo()
    {
        return portTo;
    }

    public void setPortTo(String portTo)
    {
        this.portTo = portTo;
    }

    public void setPhoneFrom(String phone)
    {
        this.phoneFrom = phone;
    }

    public void setPhoneTo(String phone)
    {
        this.phoneTo = phone;
    }

    public String getPhoneFrom()
    {
        return phoneFrom;
    }

    public String getPhoneTo()
    {
        return phoneTo;
    }

    public String getPhoneOriginalTo()
    {
        return phoneOriginalTo;
    }

    public void setPhoneOriginalTo(String phoneOriginalTo)
    {
        this.phoneOriginalTo = phoneOriginalTo;
    }

    public int getZone()
    {
        return zone;
    }

    public int getDest()
    {
        return dest;
    }

    public ZoneDestFindRequest getZoneDestFindRequest()
    {
        return zoneDestFindRequest;
    }
}
