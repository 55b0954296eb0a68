package ru.seltevo.common.util;

import seltevo.billing.common.TimeUtils;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.common.RangeUtils;

/**
 * Абстрактный класс для реализации обеспечения работы с периодическими элементами набора.
 *
 */
public abstract class AbstractPeriodItemSet<I extends AbstractPeriodItemSet.PeriodItem> {

    /**
     * Times are inclusive epoch milliseconds; 0 at either end means unbounded. A Date end is
     * exclusive, so an end of 10:00:00.000 is kept as 09:59:59.999.
     */
    public static class PeriodItem {
        public final Integer id;
        public final long timeFrom;
        public final long timeTo;

        public PeriodItem( Integer id, Date timeFrom, Date timeTo ) {
            this.id = id;
            this.timeFrom = timeFrom != null ? timeFrom.getTime() : 0;
            this.timeTo = timeTo != null ? timeTo.getTime() - 1 : 0;
            // Bounds are expected on whole seconds: the start ends in 000 ms and a bounded end in
            // 999 ms.
            assert this.timeFrom % 1000 == 0;
            assert this.timeTo == 0 || this.timeTo % 1000 == 999;
        }

        public PeriodItem( int id, long timeFrom, long timeTo ) {
            assert timeFrom % 1000 == 0;
            assert timeTo == 0 || timeTo % 1000 == 999;
            this.id = id;
            this.timeFrom = timeFrom;
            this.timeTo = timeTo;
        }

        public StringBuilder toString( StringBuilder sb ) {
            return sb
                    .append( id )
                    .append( ": " )
                    .append( timeFrom == 0 ? "null" : TimeUtils.format( new Date(timeFrom), "dd.MM.yyyy HH:mm:ss.S" ) )
                    .append( " - " )
                    .append( timeTo == 0 ? "null" : TimeUtils.format( new Date(timeTo), "dd.MM.yyyy HH:mm:ss.S" ) );
        }
    }

    private final Class<I> itemClass;
    /**
     * Kept sorted by timeFrom by add(); mutators return a new array and never change this one.
     */
    protected final I[] entries;

    protected AbstractPeriodItemSet( Class<I> itemClass, List<I> entryList ) {
        this.itemClass = itemClass;
        // Created through reflection so the array has the real element type and the I[] cast
        // holds.
        this.entries = entryList.toArray( (I[])Array.newInstance( itemClass, entryList.size() ) );
    }

    protected AbstractPeriodItemSet( Class<I> itemClass, I[] entries ) {
        this.itemClass = itemClass;
        this.entries = entries;
    }

    /**
     * Inclusive at both ends; a 0 bound is never checked.
     */
    protected boolean containsMillis( I item, long millis ) {
        if( (item.timeFrom != 0 && item.timeFrom > millis)
            || (item.timeTo != 0 && millis > item.timeTo)) {
            return false;
        }

        return true;
    }

    /**
     * Признак совпадения двух импульсов по ID и временным границам.
     * @param item импульс 1
     * @param item2 импульс 2
     * @return <code>true</code> если импульсы совпадают по ID и временным границам
     */
    protected boolean isCoincide( I item, I item2 ) {
        // Id compared with equals, so a null id in item2 throws NullPointerException.
        if( item2.id.equals( item.id )
            && item2.timeFrom == item.timeFrom
            && item2.timeTo == item.timeTo ) {
            return true;
        }
        return false;
    }

    //
    // методы для работы с набором параметров

    private static final Comparator<PeriodItem> timeFromComparator = new Comparator<PeriodItem>() {
        @Override
        public int compare( PeriodItem o1, PeriodItem o2 ) {
            // Subtracting can overflow for very far-apart times; both long values are folded to
            // -1, 0 or 1.
            long c = o1.timeFrom - o2.timeFrom;
            if( c > 0 ) {
                return 1;
            }
            if( c < 0 ) {
                return -1;
            }
            return 0;
        }
    };

    protected I[] add( I newItem ) {
        final int index;
        // On equal timeFrom the new item goes right after the found match, but binarySearch gives
        // no order among several equal keys.
        int i = Arrays.binarySearch( entries, newItem, timeFromComparator );
        if( i < 0 ) {
            index = -i - 1;
        } else {
            index = i + 1;
        }
        // Copy-on-write: the old array stays intact for anyone still holding it.
        PeriodItem[] newEntries = (PeriodItem[])Array.newInstance( itemClass, entries.length + 1 );
        System.arraycopy( entries, 0, newEntries, 0, index );
        newEntries[index] = newItem;
        System.arraycopy( entries, index, newEntries, index + 1, entries.length - index );
        return (I[])newEntries;
    }

    /**
     * Replaces the first entry with the same id and bounds, otherwise inserts; the array length
     * stays the same on replacement.
     */
    protected I[] update( I newItem ) {
        final int size = entries.length;

        I item;
        for( int i = 0; i < size; i++ ) {
            item = entries[i];
            if( isCoincide(item, newItem) ) {
                PeriodItem[] newEntries = (PeriodItem[])Array.newInstance( itemClass, entries.length );
                System.arraycopy( entries, 0, newEntries, 0, entries.length );
                newEntries[i] = newItem;
                return (I[])newEntries;
            }
        }
        return add( newItem );
    }

    /**
     * Only the first match is removed; with no match the same array instance is returned.
     */
    protected I[] remove( I oldItem ) {
        final int size = entries.length;

        I item;
        for( int i = 0; i < size; i++ ) {
            item = entries[i];
            if( isCoincide( item, oldItem ) ) {
                PeriodItem[] newEntries = (PeriodItem[])Array.newInstance( itemClass, entries.length - 1 );
                System.arraycopy( entries, 0, newEntries, 0, i );
                System.arraycopy( entries, i + 1, newEntries, i, entries.length - (i + 1) );
                return (I[])newEntries;
            }
        }
        return entries;
    }

    /**
     * Содержит ли набор элемент с время включения попадающим в данное время
     * @param time - время
     * @param optionIds - множество ID
     * @return <code>true</code> в случае если в наборе содержится элемент с ID из заданного диапазона и с датой включения в пределах данного времени
     */
    public boolean contains( Date time, Set<Integer> optionIds ) {
        return contains( time.getTime(), optionIds );
    }

    /**
     * Содержит ли набор элемент с время включения попадающим в данное время
     * @param millis - время
     * @param optionIds - множество ID
     * @return <code>true</code> в случае если в наборе содержится элемент с ID из заданного диапазона и с датой включения в пределах данного времени
     */
    public boolean contains( long millis, Set<Integer> optionIds ) {
        final int size = entries.length;

        I item;
        for( int i = 0; i < size; i++ ) {
            item = entries[i];
            if( optionIds.contains(item.id) && containsMillis( item, millis ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Проверяет есть ли хотя бы один импульс с заданным id среди всех для даты time
     * @param time дата
     * @param optionIds множество с id импульсов
     * @return <code>true</code> если все импульсы с id из выборки представлены в списке хотя бы один раз для даты time
     */
    public boolean containsAll( Date time, Set<Integer> optionIds ) {
        return containsAll( time.getTime(), optionIds );
    }

    /**
     * Проверяет есть ли хотя бы один импульс с заданным id среди всех для времени millis
     * @param millis время
     * @param optionIds множество с id импульсов
     * @return <code>true</code> если все импульсы с id из выборки представлены в списке хотя бы один раз для времени millis
     */
    public boolean containsAll( long millis, Set<Integer> optionIds ) {
        // копируем сет для разборки его по частям
        Set<Integer> set = new HashSet<>( optionIds );
        
        final int size = entries.length;
        I item;
        // разбираем
        for( int i = 0; i < size; i++ ) {
            item = entries[i];
            if( containsMillis( item, millis ) ) {
                set.remove( item.id );
            }
        }
        // если сет пуст, то все нужные опции присутствуют
        if( set.size() == 0 ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Получение количества записей для которых optionId в заданном диапозоне дат.
     * @param optionId id режима работы
     * @param date1 дата начала интервала вкл.
     * @param date2 дата конца интервала не вкл.
     */
    public long count( int optionId, Date date1, Date date2 ) {
        return count( optionId, date1.getTime(), date2.getTime() );
    }

    /**
     * Получение количества записей для которых optionId в заданном диапозоне времен.
     * @param optionId id режима работы
     * @param date1 дата начала интервала вкл.
     * @param date2 дата конца интервала не вкл.
     */
    public long count( int optionId, long date1, long date2 ) {
        // Counts entries overlapping [date1, date2), not distinct periods; the int result cannot
        // overflow only for arrays smaller than Integer.MAX_VALUE.
        int result = 0;
        long[] intersection = new long[2];

        int size = entries.length;
        for( int i = 0; i < size; i++ ) {
            PeriodItem item = (PeriodItem)entries[i];
            if( optionId == item.id ) {
                // intersection is a scratch buffer reused for every entry; a returned period is
                // only valid until the next call.
                long[] period = RangeUtils.intersectionAnd( intersection,
                        item.timeFrom, item.timeTo,
                        date1, date2 );
                if( period != null ) {
                    result++;
                }
            }
        }
        return result;
    }

    /**
     * Получение количества мсек, которые optionId включена на заданном диапозоне дат.
     * @param optionId id режима работы
     * @param date1 дата начала интервала вкл.
     * @param date2 дата конца интервала не вкл.
     */
    public long countMillis( int optionId, Date date1, Date date2 ) {
        return countMillis( optionId, date1.getTime(), date2.getTime() );
    }

    /**
     * Получение количества мсек, которые optionId включена на заданном диапозоне времен.
     * @param optionId id режима работы
     * @param date1 дата начала интервала вкл.
     * @param date2 дата конца интервала не вкл.
     */
    public long countMillis( int optionId, long date1, long date2 ) {
        long result = 0;
        long[] intersection = new long[2];

        int size = entries.length;
        for( int i = 0; i < size; i++ ) {
            PeriodItem item = (PeriodItem)entries[i];
            if( optionId == item.id ) {
                long[] period = RangeUtils.intersectionAnd( intersection,
                        item.timeFrom, item.timeTo,
                        date1, date2);
                if( period != null ) {
                    // Sums overlap lengths; overlapping entries with the same id are counted
                    // twice.
                    result += period[1] - period[0];
                }
            }
        }
        return result;
    }

    public Set<Integer> items( Date date1, Date date2 ) {
        return items( date1.getTime(), date2.getTime() );
    }

    public Set<Integer> items( long date1, long date2 ) {
        if( entries.length == 0 ) {
            return Collections.emptySet();
        }

        Set<Integer> options = new HashSet<Integer>( 4 );

        long[] intersection = new long[2];

        int size = entries.length;
        for( int i = 0; i < size; i++ ) {
            PeriodItem item = (PeriodItem)entries[i];
            long[] period = RangeUtils.intersectionAnd( intersection,
                    item.timeFrom, item.timeTo,
                    date1, date2);
            if( period != null ) {
                options.add( item.id );
            }
        }
        // Returns the immutable empty set when nothing matches, so callers must not add to the
        // result.
        if( options.size() > 0 ) {
            return options;
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * Найти текущие параметры
     */
    public Set<Integer> items( long millis ) {
        if( entries.length == 0 ) {
            return Collections.emptySet();
        }

        Set<Integer> options = new HashSet<Integer>( 4 );

        int size = entries.length;
        for( int i = 0; i < size; i++ ) {
            PeriodItem item = (PeriodItem)entries[i];
            // Same test as containsMillis, with 0 at either end meaning unbounded.
            if( (item.timeFrom <= millis || item.timeFrom == 0)
                &&
                (item.timeTo >= millis || item.timeTo == 0) ) {
                options.add( item.id );
            }
        }
        if( options.size() > 0 ) {
            return options;
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * Найти текущий параметр
     */
    public I item( long millis ) {
        // Returns the first active entry in timeFrom order, ignoring id.
        int size = entries.length;
        for( int i = 0; i < size; i++ ) {
            I item = entries[i];
            if( (item.timeFrom <= millis || item.timeFrom == 0)
                &&
                (item.timeTo >= millis || item.timeTo == 0) ) {
                return item;
            }
        }
        return null;
    }

    public Map<Integer, I> map( long date1, long date2 ) {
        if( entries.length == 0 ) {
            return Collections.emptyMap();
        }

        Map<Integer, I> options = new HashMap<Integer, I>( 4 );

        long[] intersection = new long[2];

        int size = entries.length;
        for( int i = 0; i < size; i++ ) {
            I item = entries[i];
            long[] period = RangeUtils.intersectionAnd( intersection,
                    item.timeFrom, item.timeTo,
                    date1, date2);
            if( period != null ) {
                // When several entries share an id, the later one in array order wins.
                options.put( item.id, item );
            }
        }
        if( options.size() > 0 ) {
            return options;
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * Поиск времени следующей активации ( дата включения ).
     */
    public long nextActivateTime( long time ) {
        // Takes the nearest future start, or for an active item the millisecond after its end:
        // timeTo 09:59:59.999 gives 10:00:00.000. Returns 0 when there is none.
        long result = Long.MAX_VALUE;
        int size = entries.length;
        for( int i = 0; i < size; i++ ) {
            I item = entries[i];
            if( item.timeFrom > time ) {
                if( item.timeFrom < result ) {
                    result = item.timeFrom;
                }
            } else if( item.timeTo + 1 > time ) {
                if( item.timeTo < result ) {
                    result = item.timeTo + 1;
                }
            }
        }
        return result != Long.MAX_VALUE ? result : 0L;
    }

    public int size() {
        return entries.length;
    }

    public I get( int i ) {
        return entries[i];
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();

        int size = entries.length;
        for( int i = 0; i < size; i++ ) {
            PeriodItem item = (PeriodItem)entries[i];
            item.toString( result ).append( '\n' );
        }
        return result.toString();
    }
}
