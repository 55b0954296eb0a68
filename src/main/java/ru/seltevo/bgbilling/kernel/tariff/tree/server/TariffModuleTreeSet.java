/*
 * Holds tariff trees that each have a validity period and picks out those in force at a given
 * moment. Each Entry pairs an AtomicReference to a tree with timeFrom and timeTo in epoch millis,
 * where 0 means an open bound. Lookups scan entries in array order and skip any whose reference
 * holds null, so getEntry and getTree return the first match. Entry also computes the share of an
 * accounting period its tree covers, optionally excluding days when the contract is suspended.
 */
package ru.seltevo.bgbilling.kernel.tariff.tree.server;

import seltevo.billing.common.TimeUtils;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import ru.seltevo.bgbilling.kernel.contract.status.server.ContractStatusList;
import ru.seltevo.common.util.AbstractPeriodItemSet;

/**
 * Набор с тарифными модулями, имеющими период действия.
 *
 */
public final class TariffModuleTreeSet
{
    /**
     * The tree is read through the AtomicReference on every call, so a reference set to null makes
     * the entry invisible to all lookups of the set without rebuilding it.
     */
    public final static class Entry
    {
        final AtomicReference<TariffModuleTree> tree;
        /**
         * Start of validity in epoch millis; 0 means no lower bound.
         */
        final long timeFrom;
        /**
         * End of validity in epoch millis; 0 means no upper bound.
         */
        final long timeTo;

        /**
         * Конструктор.
         *
         * @param tree    TariffModuleTree
         * @param timeFrom время начала периода
         * @param timeTo   время конца периода
         */
        public Entry( AtomicReference<TariffModuleTree> tree, long timeFrom, long timeTo )
        {
            this.tree = tree;
            this.timeFrom = timeFrom;
            this.timeTo = timeTo;
        }

        /**
         * Возвращает время конца действия тарифного модуля.
         *
         * @return Время конца действия тарифного модуля
         */
        public long getTimeTo()
        {
            return timeTo;
        }

        /**
         * Возвращает время начала действия тарифного модуля.
         *
         * @return Время начала действия тарифного модуля
         */
        public long getTimeFrom()
        {
            return timeFrom;
        }

        /**
         * Возвращает календарь начала действия тарифного модуля.
         *
         * @return Календарь начала действия тарифного модуля
         */
        public Calendar getCalendarFrom()
        {
            return TimeUtils.convertMillisToCalendar( timeFrom );
        }

        /**
         *  Возвращает календарь конца действия тарифного модуля.
         *
         * @return Календарь конца действия тарифного модуля
         */
        public Calendar getCalendarTo()
        {
            return TimeUtils.convertMillisToCalendar( timeTo );
        }

        /**
         * Возвращает тариф.
         *
         * @return тариф.
         */
        public TariffModuleTree getTree()
        {
            return tree.get();
        }

        /**
         * Возвращает коэффициент доли дней, когда действует тариф в указанном периоде.
         *
         * @param accountingPeriodMillisFrom начало анализируемого периода
         * @param accountingPeriodMillisTo   конец анализируемого периода
         * @return коэффициент доли дней, когда действует тариф в указанном периоде
         */
        public float getPartOnPeriod( long accountingPeriodMillisFrom, long accountingPeriodMillisTo )
        {
            // Plain day share without any suspensions, computed by TimeUtils.getPart.
            return TimeUtils.getPart( timeFrom, timeTo, accountingPeriodMillisFrom, accountingPeriodMillisTo );
        }

        /**
         * Возвращает коэффициент доли реальных дней, когда действует тариф в указанном периоде.
         *
         * @param accountingPeriodMillisFrom начало анализируемого периода
         * @param accountingPeriodMillisTo   конец анализируемого периода
         * @param suspendStatusList          список периодов, в которые договор приостановлен
         * @return коэффициент доли реальных дней, когда действует тариф в указанном периоде
         */
        public float getPartOnPeriod( long accountingPeriodMillisFrom, long accountingPeriodMillisTo,
                                      ContractStatusList suspendStatusList )
        {
            // A null or empty suspension list gives the same result as the simple overload.
            if( suspendStatusList == null || suspendStatusList.size() == 0 )
            {
                return getPartOnPeriod( accountingPeriodMillisFrom, accountingPeriodMillisTo );
            }

            // Clamps the start to the later of timeFrom and the period start, treating 0 as open.
            // Example: a tariff from the 10th in a period from the 1st starts at the 10th.
            final long millisFrom = timeFrom != 0 && timeFrom > accountingPeriodMillisFrom ? timeFrom :
                accountingPeriodMillisFrom;
            // Clamps the end the same way, to the earlier of timeTo and the period end.
            final long millisTo = timeTo != 0 && accountingPeriodMillisTo > timeTo ? timeTo :
                accountingPeriodMillisTo;

            final Calendar calendarFrom = new GregorianCalendar();
            final Calendar calendarTo = new GregorianCalendar();

            calendarFrom.setTimeInMillis( millisFrom );
            calendarTo.setTimeInMillis( millisTo );

            // Bit positions are day offsets counted from day1, the day of month of the clamped
            // start. dim is the inclusive day count, so the 10th to the 31st gives 22.
            final int day1 = calendarFrom.get( Calendar.DAY_OF_MONTH );
            int dim = TimeUtils.daysDelta( calendarFrom, calendarTo ) + 1;

            final BitSet days = new BitSet();
            // Math.max keeps the range empty rather than reversed when the clamped end falls
            // before the clamped start. Without it, BitSet.set would throw when the tariff lies
            // outside the period.
            days.set( day1, day1 + Math.max( dim, 0 ) );

            final BitSet suspendBitSet = new BitSet();

            final Calendar suspendCalendarFrom = new GregorianCalendar();
            final Calendar suspendCalendarTo = new GregorianCalendar();

            int size = suspendStatusList.size();
            for( int i = 0; i < size; i++ )
            {
                final AbstractPeriodItemSet.PeriodItem item = suspendStatusList.get( i );

                // Each suspension is clamped into the already clamped tariff range, so suspended
                // days outside that range are never marked.
                if( item.timeFrom != 0 && item.timeFrom > millisFrom )
                {
                    suspendCalendarFrom.setTimeInMillis( item.timeFrom );
                }
                else
                {
                    suspendCalendarFrom.setTimeInMillis( millisFrom );
                }

                // The suspension end is clamped the same way; a timeTo of 0 runs to the clamped
                // end.
                if( item.timeTo != 0 && millisTo > item.timeTo )
                {
                    suspendCalendarTo.setTimeInMillis( item.timeTo );
                }
                else
                {
                    suspendCalendarTo.setTimeInMillis( millisTo );
                }

                // The offset is measured from calendarFrom, so the suspension bits line up with
                // the day1-based bits of the days set.
                final int suspendDay = TimeUtils.daysDelta( calendarFrom, suspendCalendarFrom );
                dim = TimeUtils.daysDelta( suspendCalendarFrom, suspendCalendarTo ) + 1;

                // dim is zero or negative when the suspension lies wholly before or after the
                // clamped range, and then nothing is marked.
                if( dim > 0 )
                {
                    suspendBitSet.set( day1 + suspendDay, day1 + suspendDay + dim );
                }
            }

            // Removes suspended days from active days. Example: active days 10..31 (22 bits) minus
            // a suspension on 20..24 (5 bits) leaves 17.
            days.andNot( suspendBitSet );
            final int count = days.cardinality();

            // The denominator uses the whole accounting period, not the clamped range. Example: 17
            // active days in a 31-day month give 17 / 31, about 0.548.
            calendarFrom.setTimeInMillis( accountingPeriodMillisFrom );
            calendarTo.setTimeInMillis( accountingPeriodMillisTo );

            return ( float ) count / ( TimeUtils.daysDelta( calendarFrom, calendarTo ) + 1 );
        }
    }

    /** записи набора с периодами действия */
    private final Entry[] entries;

    /**
     * Entry order is kept as given and decides which entry wins in the single-result lookups.
     */
    TariffModuleTreeSet( List<Entry> entryList )
    {
        this.entries = entryList.toArray( new Entry[entryList.size()] );
    }

    /**
     * Returns the first entry whose inclusive period contains millis and whose tree is present, or
     * null if none.
     */
    public Entry getEntry( long millis )
    {
        Entry entry;
        for( int i = 0, size = entries.length; i < size; i++ )
        {
            entry = entries[i];
            if( ( entry.timeFrom == 0 || entry.timeFrom <= millis ) && ( entry.timeTo == 0 || entry.timeTo >= millis ) )
            {
                final TariffModuleTree tree = entry.tree.get();
                if( tree != null )
                {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * get entries.
     *
     * @param millis time
     * @return entries
     */
    public List<Entry> getEntryList( long millis )
    {
        // Collects every matching entry with a present tree in array order, so overlapping periods
        // all appear. It returns an empty list, never null, when nothing matches.
        final List<Entry> result = new ArrayList<>( 4 );
        Entry entry;
        for( int i = 0, size = entries.length; i < size; i++ )
        {
            entry = entries[i];
            if( ( entry.timeFrom == 0 || entry.timeFrom <= millis ) && ( entry.timeTo == 0 || entry.timeTo >= millis ) )
            {
                final TariffModuleTree tree = entry.tree.get();
                if( tree != null )
                {
                    result.add( entry );
                }
            }
        }
        return result;
    }

    /**
     * get tree.
     *
     * @param millis time
     * @return tree
     */
    public TariffModuleTree getTree( long millis )
    {
        // Same matching rule as getEntry, but returns the tree itself from the first match.
        for( int i = 0, size = entries.length; i < size; i++ )
        {
            final Entry entry = entries[i];

            if( ( entry.timeFrom == 0 || entry.timeFrom <= millis ) && ( entry.timeTo == 0 || entry.timeTo >= millis ) )
            {
                final TariffModuleTree tree = entry.tree.get();
                if( tree != null )
                {
                    return tree;
                }
            }
        }
        return null;
    }

    /**
     * get tree.
     *
     * @param date time
     * @return tree
     */
    public TariffModuleTree getTree( Calendar date )
    {
        // The date must not be null; it is converted to millis before the scan.
        return getTree( date.getTimeInMillis() );
    }

    /**
     * get tree.
     *
     * @param date time
     * @return tree
     */
    public TariffModuleTree getTree( Date date )
    {
        return getTree( date.getTime() );
    }

    /**
     * get tree.
     *
     * @param millis time
     * @return tree
     */
    public List<TariffModuleTree> getTreeList( long millis )
    {
        // Returns the trees of all matching entries in array order, or an empty list.
        final List<TariffModuleTree> result = new ArrayList<>( 4 );

        for( int i = 0, size = entries.length; i < size; i++ )
        {
            final Entry entry = entries[i];

            if( ( entry.timeFrom == 0 || entry.timeFrom <= millis ) && ( entry.timeTo == 0 || entry.timeTo >= millis ) )
            {
                final TariffModuleTree tree = entry.tree.get();
                if( tree != null )
                {
                    result.add( tree );
                }
            }
        }
        return result;
    }

    /**
     * get tree.
     *
     * @param date time
     * @return tree
     */
    public List<TariffModuleTree> getTreeList( Calendar date )
    {
        return getTreeList( date.getTimeInMillis() );
    }

    /**
     * get entries with existing tree.
     *
     * @return entries
     */
    public Entry[] entries()
    {
        // Filters out entries whose reference holds null.
        final List<Entry> result = new ArrayList<>( 5 );

        for( int i = 0, size = entries.length; i < size; i++ )
        {
            final Entry entry = entries[i];
            final TariffModuleTree tree = entry.tree.get();
            if( tree != null )
            {
                result.add( entry );
            }
        }

        // When no entry was dropped, the internal array itself is returned, so callers share it.
        // Otherwise they get a new, shorter copy.
        if( result.size() == entries.length )
        {
            return entries;
        }
        else
        {
            return result.toArray( new Entry[result.size()] );
        }
    }

    @Override
    public String toString()
    {
        final StringBuilder result = new StringBuilder( 200 );
        result.append( "TariffModuleTreeSet [" );

        for( Entry entry : entries )
        {
            final TariffModuleTree tree = entry.tree.get();

            if( tree != null )
            {
                result.append( tree.getTreeId() ).append( ":" );
                // An open end (timeTo 0) is passed to formatPeriod as null; entries with a null
                // tree are left out of the text entirely.
                result.append( TimeUtils.formatPeriod( new Date( entry.timeFrom ), entry.timeTo == 0 ? null : new Date( entry.timeTo ) ) );
                result.append( "; " );
            }
        }

        result.append( "]" );
        return result.toString();
    }
}
