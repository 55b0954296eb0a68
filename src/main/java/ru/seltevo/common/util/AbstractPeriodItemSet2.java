package ru.seltevo.common.util;

import seltevo.billing.common.TimeUtils;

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
 * Same sorted, copy-on-write period set, but with no id field; ids come from a Converter supplied
 * by the caller.
 */
public abstract class AbstractPeriodItemSet2<I extends AbstractPeriodItemSet2.PeriodItem> {

    public static class PeriodItem {
        public final long timeFrom;
        public final long timeTo;

        /**
         * Same rules as the id-based version: inclusive milliseconds, 0 means unbounded, a Date
         * end is exclusive.
         */
        public PeriodItem(Date timeFrom, Date timeTo) {
            this.timeFrom = timeFrom != null ? timeFrom.getTime() : 0;
            this.timeTo = timeTo != null ? timeTo.getTime() - 1 : 0;
            assert this.timeFrom % 1000 == 0;
            assert this.timeTo == 0 || this.timeTo % 1000 == 999;
        }

        public PeriodItem(long timeFrom, long timeTo) {
            assert timeFrom % 1000 == 0;
            assert timeTo == 0 || timeTo % 1000 == 999;
            this.timeFrom = timeFrom;
            this.timeTo = timeTo;
        }

        public StringBuilder toString(StringBuilder sb) {
            return sb
                    .append(timeFrom == 0 ? "null" : TimeUtils.format(new Date(timeFrom), "dd.MM.yyyy HH:mm:ss.S"))
                    .append(" - ")
                    .append(timeTo == 0 ? "null" : TimeUtils.format(new Date(timeTo), "dd.MM.yyyy HH:mm:ss.S"));
        }

        @Override
        public boolean equals(Object obj) {
            // Casts with no type or null check, so a foreign or null argument throws; hashCode is
            // not overridden to match.
            PeriodItem other = (PeriodItem) obj;
            if (other.timeFrom == timeFrom && other.timeTo == timeTo)
                return true;
            return false;
        }
    }

    protected final I[] entries;

    protected AbstractPeriodItemSet2(List<I> entryList) {
        this.entries = entryList.toArray(newArray(entryList.size()));
    }

    protected AbstractPeriodItemSet2(I[] entries) {
        this.entries = entries;
    }

    /**
     * Subclasses must create an array of the real element type, since add, update and remove build
     * their copies through this.
     */
    protected abstract I[] newArray(int size);

    /**
     * Признак совпадения двух импульсов по временным границам.
     * @param item импульс 1
     * @param item2 импульс 2
     * @return <code>true</code> если импульсы совпадают по временным границам
     */
    protected boolean isCoincide(I item, I item2) {
        // Matches on time bounds only, so two items with different payloads but the same period
        // are treated as the same entry.
        if (item2.timeFrom == item.timeFrom && item2.timeTo == item.timeTo) {
            return true;
        } else {
            return false;
        }
    }

    //
    // методы для работы с набором параметров

    private static final Comparator<PeriodItem> timeFromComparator = new Comparator<PeriodItem>() {
        @Override
        public int compare(PeriodItem o1, PeriodItem o2) {
            // Sign folded to an int so large differences cannot overflow the return value.
            long c = o1.timeFrom - o2.timeFrom;
            if (c > 0)
                return 1;
            else if (c < 0)
                return -1;
            else
                return 0;
        }
    };

    protected I[] add(I newItem) {
        final int index;
        // New items go after an existing entry with the same start, at whichever one the search
        // happened to find.
        int i = Arrays.binarySearch(entries, newItem, timeFromComparator);
        if (i < 0) {
            index = -i - 1;
        } else {
            index = i + 1;
        }

        PeriodItem[] newEntries = newArray(entries.length + 1);
        System.arraycopy(entries, 0, newEntries, 0, index);
        newEntries[index] = newItem;
        System.arraycopy(entries, index, newEntries, index + 1, entries.length - index);
        return (I[]) newEntries;
    }

    /**
     * Replaces the entry with the same period in a copy, otherwise inserts it in sorted order.
     */
    protected I[] update(I newItem) {
        final int size = entries.length;

        I item;
        for (int i = 0; i < size; i++) {
            item = entries[i];
            if (isCoincide(item, newItem)) {
                PeriodItem[] newEntries = newArray(entries.length);
                System.arraycopy(entries, 0, newEntries, 0, entries.length);
                newEntries[i] = newItem;
                return (I[]) newEntries;
            }
        }

        return add(newItem);
    }

    protected I[] remove(I oldItem) {
        final int size = entries.length;

        I item;
        for (int i = 0; i < size; i++) {
            item = entries[i];
            if (isCoincide(item, oldItem)) {
                PeriodItem[] newEntries = newArray(entries.length - 1);
                System.arraycopy(entries, 0, newEntries, 0, i);
                System.arraycopy(entries, i + 1, newEntries, i, entries.length - (i + 1));
                return (I[]) newEntries;
            }
        }

        // With no match, the same array is returned and no copy is made.
        return entries;
    }

    /**
     * Returns the earliest-starting entry active at millis, or null.
     */
    public I get(long millis) {
        final int size = entries.length;

        I item;
        for (int i = 0; i < size; i++) {
            item = entries[i];
            if ((item.timeFrom <= millis || item.timeFrom == 0)
                    && (item.timeTo >= millis || item.timeTo == 0)) {
                return item;
            }
        }

        return null;
    }

    public int size() {
        return entries.length;
    }

    public I item(int i) {
        return entries[i];
    }

    protected boolean containsMillis(I item, long millis) {
        if ((item.timeFrom != 0 && item.timeFrom > millis)
                || (item.timeTo != 0 && millis > item.timeTo)) {
            return false;
        }

        return true;
    }

    /**
     * Содержит ли набор элемент с время включения попадающим в данное время
     * @param date - время
     * @param ids - множество ID
     * @return <code>true</code> в случае если в наборе содержится элемент с ID из заданного диапазона и с датой включения в пределах данного времени
     */
    protected boolean contains(Converter<I, Integer> converter, Date date, Set<Integer> ids) {
        return contains(converter, date.getTime(), ids);
    }

    /**
     * Содержит ли набор элемент с время включения попадающим в данное время
     * @param millis - время
     * @param ids - множество ID
     * @return <code>true</code> в случае если в наборе содержится элемент с ID из заданного диапазона и с датой включения в пределах данного времени
     */
    protected boolean contains(Converter<I, Integer> converter, long millis, Set<Integer> ids) {
        final int size = entries.length;

        I item;
        for (int i = 0; i < size; i++) {
            item = entries[i];
            if (ids.contains(converter.convert(item)) && containsMillis(item, millis)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Проверяет есть ли хотя бы один импульс с заданным id среди всех для даты date
     * @param date дата
     * @param ids множество с id импульсов
     * @return <code>true</code> если все импульсы с id из выборки представлены в списке хотя бы один раз для даты date
     */
    protected boolean containsAll(Converter<I, Integer> converter, Date date, Set<Integer> ids) {
        return containsAll(converter, date.getTime(), ids);
    }

    /**
     * Проверяет есть ли хотя бы один импульс с заданным id среди всех для времени millis
     * @param millis время
     * @param ids множество с id импульсов
     * @return <code>true</code> если все импульсы с id из выборки представлены в списке хотя бы один раз для времени millis
     */
    protected boolean containsAll(Converter<I, Integer> converter, long millis, Set<Integer> ids) {
        // копируем сет для разборки его по частям
        Set<Integer> set = new HashSet<>(ids);

        final int size = entries.length;
        I item;
        // разбираем
        for (int i = 0; i < size; i++) {
            item = entries[i];
            if (containsMillis(item, millis)) {
                set.remove(converter.convert(item));
            }
        }
        // если сет пуст, то все нужные опции присутствуют
        if (set.size() == 0) {
            return true;
        } else {
            return false;
        }
    }

    protected Set<Integer> ids(Converter<I, Integer> converter, Date timeFrom, Date timeTo) {
        return ids(converter, timeFrom.getTime(), timeTo.getTime());
    }

    /**
     * Получение множества ID элементов, пересекающихся с заданным диапазоном времен.
     */
    protected Set<Integer> ids(Converter<I, Integer> converter, long millisFrom, long millisTo) {
        if (entries.length == 0) {
            return Collections.emptySet();
        }

        Set<Integer> options = new HashSet<Integer>(4);

        int size = entries.length;
        for (int i = 0; i < size; i++) {
            I item = entries[i];
            // Whether the bounds are inclusive and how 0 is read is decided by
            // RangeUtils.intersects.
            if (RangeUtils.intersects(item.timeFrom, item.timeTo, millisFrom, millisTo)) {
                options.add(converter.convert(item));
            }
        }
        if (options.size() > 0) {
            return options;
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * Найти текущие параметры
     */
    protected Set<Integer> ids(Converter<I, Integer> converter, long millis) {
        if (entries.length == 0) {
            return Collections.emptySet();
        }

        Set<Integer> result = new HashSet<Integer>(8);

        int size = entries.length;
        for (int i = 0; i < size; i++) {
            I item = entries[i];
            if ((item.timeFrom <= millis || item.timeFrom == 0)
                    &&
                    (item.timeTo >= millis || item.timeTo == 0)) {
                result.add(converter.convert(item));
            }
        }

        // An empty result is the shared immutable set.
        if (result.size() > 0) {
            return result;
        } else {
            return Collections.emptySet();
        }
    }

    protected Map<Integer, I> map(Converter<I, Integer> converter, long timeFrom, long timeTo) {
        if (entries.length == 0) {
            return Collections.emptyMap();
        }

        Map<Integer, I> result = new HashMap<>(4);

        int size = entries.length;
        for (int i = 0; i < size; i++) {
            I item = entries[i];
            if (RangeUtils.intersects(item.timeFrom, item.timeTo, timeFrom, timeTo)) {
                // If two items convert to the same id, the last one in timeFrom order is kept.
                result.put(converter.convert(item), item);
            }
        }
        if (result.size() > 0) {
            return result;
        } else {
            return Collections.emptyMap();
        }
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();

        int size = entries.length;
        for (int i = 0; i < size; i++) {
            I item = entries[i];
            item.toString(result).append('\n');
        }

        return result.toString();
    }
}
