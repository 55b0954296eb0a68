/*
 * Holds the state of one tariff calculation for a contract in a module: the services to price,
 * grouped by service id, plus the current time, time range and acceptance flag, which callers set
 * and read. Per-class sets record the parent node ids already accepted for a node type; the whole
 * map can be detached with acceptedSetPush and put back with acceptedSetPop. Errors and debug
 * history accumulate in lazily created buffers, which getErrors and toString return without their
 * trailing separators.
 */
package ru.seltevo.bgbilling.kernel.tariff.tree.server;

import seltevo.billing.common.TimeUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.oss.systems.inventory.product.server.ProductPeriodRuntimeList;

/**
 * Класс для расчета тарифа
 */
public abstract class AbstractTariffRequest<S extends AbstractTariffRequest.ServiceCost>
{
    /**
     * Set only through setConnectionSet; getConnection dereferences it, so it must be set before
     * use.
     */
    protected ConnectionSet connectionSet;

    /** Контекст модуля */
    public final int mid;

    /** Договор */
    public final int cid;

    /** Сессия */
    public final long sessionId;

    /** Услуга связи */
    public static class ServiceCost
    {
        public int serviceId;

        /**
         * Range of the accounting period; only their day of month enters accountingPeriodDays.
         */
        public Calendar date1;
        public Calendar date2;

        public final Calendar serviceStart;
        /** null - бесконечность */
        public final Calendar serviceEnd;

        /**
         * Computed once in the constructor, and only when both dates are given, otherwise 0; later
         * changes to date1 or date2 do not update it.
         */
        public int accountingPeriodDays;

        /** Длительность события для тарификации. */
        public long amount;

        public BigDecimal cost;

        public ServiceCost( int serviceId, Calendar serviceStart, Calendar serviceEnd, Calendar date1, Calendar date2, long amount )
        {
            this.serviceId = serviceId;
            this.serviceStart = serviceStart;
            this.serviceEnd = serviceEnd;
            this.date1 = date1;
            this.date2 = date2;
            this.amount = amount;

            // Counts days by day of month inclusive, e.g. date1 on the 5th and date2 on the 14th
            // give 14 - 5 + 1 = 10.
            if( date1 != null && date2 != null )
                this.accountingPeriodDays = date2.get( Calendar.DATE ) - date1.get( Calendar.DATE ) + 1;
        }

        protected String paramsToString()
        {
            StringBuilder result = new StringBuilder();
            result.append( "serviceId: " );
            result.append( serviceId );
            result.append( "; date1: " );
            result.append( TimeUtils.formatDate( date1 ) );
            result.append( "; date2: " );
            result.append( TimeUtils.formatDate( date2 ) );
            result.append( "; serviceStart: " );
            result.append( TimeUtils.formatDate( serviceStart ) );
            result.append( "; serviceEnd: " );
            result.append( TimeUtils.formatDate( serviceEnd ) );
            result.append( "; accountingPeriodDays: " );
            result.append( accountingPeriodDays );
            result.append( "; amount: " );
            result.append( amount );
            result.append( "; cost: " );
            result.append( cost );
            return result.toString();
        }

        @Override
        public String toString()
        {
            StringBuilder result = new StringBuilder( 100 );
            result.append( "ServiceCost [" );
            result.append( paramsToString() );
            result.append( "]" );
            return result.toString();
        }
    }

    /** услуги для расчета. */
    protected Map<Integer, List<S>> serviceCostMap = new HashMap<>( 8 );
    public S serviceCost = null;

    /** Фактическое количество дней в месяце. */
    private int accountingMonthDays;
    /**
     * Moment the request is priced at; getActiveProductSpecIds needs it set.
     */
    private Calendar time;
    private int timeRangeId;
    private boolean accepted;

    /**
     * разрешено ли срашивание ноды на отладочную информацию.
     */
    private boolean infoEnable = true;
    private StringBuilder errors = null;
    private StringBuilder info = null;

    /** Группы договора */
    public final long contractGroups;

    /**
     * Only the five-argument constructor sets it; with the three-argument one it stays null.
     */
    private ProductPeriodRuntimeList productPeriodRuntimeList;

    /**
     * Time in millis for which activeProductIds was last fetched; starts at 0.
     */
    private long activeProductIdsMillis;
    private Set<Integer> activeProductIds;

    /**
     * Created lazily by getAcceptedSet; maps a node class to the ids of parent nodes already
     * accepted for it.
     */
    private Map<Class<?>, Set<Long>> acceptedSetMap;

    public AbstractTariffRequest( int mid, int cid, long sessionId )
    {
        this.mid = mid;
        this.cid = cid;

        this.sessionId = sessionId;
        // This constructor sets no groups and no product period list.
        contractGroups = 0;
    }

    public AbstractTariffRequest( int mid, int cid, long contractGroups, long sessionId, ProductPeriodRuntimeList productPeriodRuntimeList )
    {
        this.mid = mid;
        this.cid = cid;
        this.contractGroups = contractGroups;

        this.sessionId = sessionId;
        this.productPeriodRuntimeList = productPeriodRuntimeList;
    }

    public Map<Integer, List<S>> getServiceCost()
    {
        return serviceCostMap;
    }

    public void setServiceCost( Integer serviceId, List<S> serviceCostList )
    {
        this.serviceCostMap.put( serviceId, serviceCostList );
    }

    /**
     * Appends to the list of the item's service id, creating and registering the list on first
     * use, so items of one service keep insertion order.
     */
    public void addServiceCost( S serviceCost )
    {
        List<S> serviceCostList = getServiceCost().get( serviceCost.serviceId );
        if( serviceCostList == null )
        {
            serviceCostList = new ArrayList<>();
            setServiceCost( serviceCost.serviceId, serviceCostList );
        }
        serviceCostList.add( serviceCost );
    }

    /**
     * Returns a new flat copy of all lists; the order of services follows the HashMap, not
     * insertion.
     */
    public Collection<S> getServiceCostList()
    {
        Collection<S> result = new ArrayList<>();
        for( List<S> me : serviceCostMap.values() )
            result.addAll( me );
        return result;
    }

    public Connection getConnection()
    {
        return connectionSet.getConnection();
    }

    public ConnectionSet getConnectionSet()
    {
        return connectionSet;
    }

    public void setConnectionSet( ConnectionSet connectionSet )
    {
        this.connectionSet = connectionSet;
    }

    public int getAccountingMonthDays()
    {
        return accountingMonthDays;
    }

    public void setAccountingMonthDays( int accountingMonthDays )
    {
        this.accountingMonthDays = accountingMonthDays;
    }

    public Calendar getTime()
    {
        return time;
    }

    public void setTime( Calendar time )
    {
        this.time = time;
    }

    public int getTimeRangeId()
    {
        return timeRangeId;
    }

    public void setTimeRangeId( int timeRangeId )
    {
        this.timeRangeId = timeRangeId;
    }

    /**
     * Caches the product spec ids for the last requested time, so repeated calls at the same time
     * reuse one fetch and a changed time refetches. The cached set itself is returned to every
     * caller.
     */
    public Set<Integer> getActiveProductSpecIds()
    {
        long time = this.time.getTimeInMillis();
        if( activeProductIdsMillis != time )
        {
            activeProductIds = productPeriodRuntimeList.activeProductSpecIds( time );
            activeProductIdsMillis = time;
        }
        return activeProductIds;
    }

    /**
     * Each text is followed by "; " so getErrors can strip the last two characters.
     */
    public void addError( String text )
    {
        if( errors == null )
            errors = new StringBuilder();
        errors.append( text ).append( "; " );
    }

    public void setInfoEnable( boolean flag )
    {
        this.infoEnable = flag;
    }

    public boolean isInfoEnabled()
    {
        return this.infoEnable;
    }

    /**
     * Does not check infoEnable itself.
     */
    public void addInfo( String text )
    {
        if( info == null )
            info = new StringBuilder();
        info.append( text ).append( "\n" );
    }

    /**
     * Drops the final separator, e.g. errors "a" and "b" give "a; b"; with none added it returns
     * an empty string.
     */
    public String getErrors()
    {
        if( errors != null && errors.length() > 0 )
            return errors.substring( 0, errors.length() - 2 );
        return "";
    }

    /**
     * Same trimming as getErrors, for the single trailing newline.
     */
    private CharSequence getInfo()
    {
        if( info != null && info.length() > 0 )
            return info.subSequence( 0, info.length() - 1 );
        return "";
    }

    @Override
    public String toString()
    {
        // Request parameters end with a newline, so HIST starts on its own line.
        final StringBuilder sb = new StringBuilder();
        sb.append( "PARAMS: " );
        sb.append( toStringRequestParams() );
        sb.append( "HIST: " );
        sb.append( getInfo() );
        return sb.toString();
    }

    protected CharSequence toStringRequestParams()
    {
        final StringBuilder result = new StringBuilder( 200 );
        result.append( "mid: " );
        result.append( mid );
        result.append( "; cid: " );
        result.append( cid );
        result.append( "\n" );

        for( List<S> me : serviceCostMap.values() )
            for( S serviceCost : me )
            {
                result.append( serviceCost.toString() );
                result.append( "\n" );
            }
        return result.toString();

    }

    public boolean isAccepted()
    {
        return accepted;
    }

    public void setAccepted( boolean accepted )
    {
        this.accepted = accepted;
    }

    /**
     * Returns the live set for clazz, creating the map and the set on first use, so callers add to
     * it directly.
     */
    public final Set<Long> getAcceptedSet( Class<?> clazz )
    {
        if( acceptedSetMap == null )
            acceptedSetMap = new HashMap<>( 8 );
        Map<Class<?>, Set<Long>> acceptedSetMap = this.acceptedSetMap;
        Set<Long> acceptedSet = acceptedSetMap.get( clazz );
        if( acceptedSet == null )
            acceptedSetMap.put( clazz, acceptedSet = new HashSet<>( 8 ) );
        return acceptedSet;
    }

    /**
     * Detaches the current map and returns it; the next getAcceptedSet starts a fresh one until
     * acceptedSetPop restores the pushed map.
     */
    public final Map<Class<?>, Set<Long>> acceptedSetPush()
    {
        final Map<Class<?>, Set<Long>> result = acceptedSetMap;
        acceptedSetMap = null;
        return result;
    }

    /**
     * Empties every set but keeps the map and its keys; with no map it does nothing.
     */
    public final void acceptedSetClear()
    {
        if( acceptedSetMap != null )
        {
            for( Set<Long> set : acceptedSetMap.values() )
                set.clear();
            return;
        }
    }

    /**
     * Replaces the current map, discarding any sets made since the push; passing null resets it to
     * the lazy state.
     */
    public final void acceptedSetPop( Map<Class<?>, Set<Long>> pushed )
    {
        acceptedSetMap = pushed;
    }
}
