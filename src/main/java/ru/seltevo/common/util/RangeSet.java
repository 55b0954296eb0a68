/*
 * Keeps a set of ranges and answers which stored range contains a given key. Each range is kept in
 * a concurrent map keyed by itself. A volatile immutable snapshot holds the ranges in an array,
 * plus two sorted arrays of their lower and upper bounds, each paired with an array of positions
 * into the range array. Writers take one lock, change the map, then build a new snapshot, either
 * by inserting or deleting one range with array copies or by rebuilding from the whole map, and
 * publish it with a single field write. Readers take no lock: search reads the current snapshot
 * once and binary-searches its bound arrays.
 */
package ru.seltevo.common.util;

import static java.lang.Math.min;
import static java.lang.System.arraycopy;
import static java.util.Arrays.copyOf;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

// Потокобезопасный справочниК объектов с диапазонами
public class RangeSet<C, R>
{
    /**
     * Pairs one bound of a range with that range's position in the snapshot's range array, so
     * sorting entries by bound keeps the link back to the range.
     */
    private class Entry
    {
        final int index;
        final C c;

        public Entry(int index, C c)
        {
            this.index = index;
            this.c = c;
        }
    }

    /**
     * Immutable snapshot: min[k] and minIndex[k] describe the same range, as do max[k] and
     * maxIndex[k], and both bound arrays are in ascending comparator order. No array is written
     * after construction, which lets readers use a snapshot without the lock.
     */
    private class Entity // Справочник объектов
    {
        final Ranger<R, C> ranger;
        final Comparator<C> comparator;
        final Class<R> rangeClazz;
        final Class<C> clazz;
        /**
         * When false, add rejects a range whose bounds land at different positions in the two
         * arrays; every snapshot built in this class has it true.
         */
        final boolean canRangeInRange;
        // Данные
        final R[] ranges;
        final C[] min; // min - ranger.getMinValue(range)
        final int[] minIndex; // индекс диапазоно из ranges
        final C[] max; // max - ranger.getMaxValue(range)
        final int[] maxIndex; // индекс диапазоно из ranges

        Entity(Ranger<R, C> ranger, Comparator<C> comparator, Class<R> rangeClazz, Class<C> clazz, R[] ranges, C[] min, int[] minIndex, C[] max, int[] maxIndex, boolean canIntersect)
        {
            this.ranger = ranger;
            this.comparator = comparator;
            this.rangeClazz = rangeClazz;
            this.clazz = clazz;
            this.canRangeInRange = canIntersect;
            this.ranges = ranges;
            this.min = min;
            this.minIndex = minIndex;
            this.max = max;
            this.maxIndex = maxIndex;
        }

        /**
         * Takes the range with the greatest lower bound below key and returns it if its upper
         * bound reaches key. For min = [10, 20, 30] and key 25, binarySearch returns -3, which
         * becomes position 1 (bound 20), and that range is returned only if its upper bound is at
         * least 25. An empty snapshot makes binarySearch return -1, so the result is null.
         */
        public R search(C key)
        {
            int min = Arrays.binarySearch(this.min, key, comparator);
            if (min >= 0) return ranges[minIndex[min]];
            if (min == -1 || min == -2) return null;
            min = -min - 2;

            R r = ranges[minIndex[min]];
            if (comparator.compare(ranger.getMaxValue(r), key) >= 0) return r;
            return null;
        }

        /**
         * Lookup used by the public search, for ranges that may overlap or nest: the range
         * starting nearest below key can end before it while an earlier-starting range still
         * covers key. It tries that range, then the one before it, then a range whose upper bound
         * equals key, and finally scans ranges starting below key for one whose position also
         * appears among ranges ending after key.
         */
        public R searchCanIntersect(C key)
        {
            int min = Arrays.binarySearch(this.min, key, comparator);
            if (min >= 0) return ranges[minIndex[min]];
            if (min == -1) return null;
            // -min - 2 turns the insertion point into the position of the greatest lower bound
            // below key; with -1 excluded it is at least 0.
            min = -min - 2;

            R r = ranges[minIndex[min]];
            if (comparator.compare(ranger.getMaxValue(r), key) >= 0) return r;

            // Steps back to the range with the next smaller lower bound; when the first candidate
            // was at position 0 there is none, so null.
            if (--min < 0) return null;
            r = ranges[minIndex[min]];
            if (comparator.compare(ranger.getMaxValue(r), key) >= 0) return r;

            int max = Arrays.binarySearch(this.max, key, comparator);
            if (max >= 0) return ranges[maxIndex[max]];
            if (max == -1) return null;
            // Insertion point: every position from here to the end holds an upper bound greater
            // than key.
            max = -max - 1;

            // Ищем начиная с min-диапазона
            {
                // Looks for the candidate range, found in lower-bound order, among the positions
                // of ranges that end after key.
                int index = minIndex[min];
                int i = max;
                int size = maxIndex.length;
                for (; i < size; i++)
                    if (index == maxIndex[i])
                        return ranges[min];
            }

            // ищем в остальных диапазонах
            min--;
            // Walks the earlier lower bounds from nearest to farthest, each time scanning the tail
            // of maxIndex, so a miss can cost up to the number of lower bounds times the length of
            // that tail.
            for (int i = min; i >= 0; i--)
            {
                int index = minIndex[i];
                int i2 = max;
                int size = maxIndex.length;
                for (; i2 < size; i2++)
                    if (index == maxIndex[i2])
                        return ranges[index];
            }
            return null; // диапазон не найден
        }

        protected R search2(C key)
        {
            int min = Arrays.binarySearch(this.min, key, comparator);
            if (min >= 0) return ranges[minIndex[min]];
            if (min == -1 || min == -2) return null;
            min = -min - 2;

            R r = ranges[minIndex[min]];
            if (comparator.compare(ranger.getMaxValue(r), key) >= 0) return r;

            if (--min < 0) return null;
            r = ranges[minIndex[min]];
            if (comparator.compare(ranger.getMinValue(r), key) < 0) return null;


            int max = Arrays.binarySearch(this.max, key, comparator);
            if (max >= 0) return ranges[maxIndex[max]];
            if (max == -1) return null;
            max = -max - 1;

            // Ищем начиная с min-диапазона
            {
                int i = max;
                int size = maxIndex.length;
                for (; i < size; i++)
                {
                    R r2 = ranges[maxIndex[i]];
                    if (comparator.compare(ranger.getMaxValue(r), key) > 0) break;
                    if (r == r2) return r;
                }
            }

            // ищем в остальных диапазонах
            min--;
            for (int i = min; i >= 0; i--)
            {
                r = ranges[minIndex[i]];
                if (comparator.compare(ranger.getMinValue(r), key) < 0) break;
                {
                    int i2 = max;
                    int size = maxIndex.length;
                    for (; i2 < size; i2++)
                    {
                        R r2 = ranges[maxIndex[i2]];
                        if (comparator.compare(ranger.getMaxValue(r), key) > 0) break;
                        if (r == r2) return r;
                    }
                }
            }
            return null; // диапазон не найден
        }
    }

    /**
     * Serializes all writers, so each builds its snapshot from the one the previous writer
     * published; search never takes it.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Orders entries by their bound with the caller's comparator; create sorts both entry lists
     * with it.
     */
    private final Comparator<Entry> entryComaprator; // IN

    private final Ranger<R, C> ranger; // IN
    private final Comparator<C> comparator; // IN
    private final Class<R> rangeClazz; // IN
    private final Class<C> clazz; // IN

    /**
     * Current snapshot; volatile so a reader sees a fully built Entity, and only ever replaced as
     * a whole.
     */
    private volatile Entity entity; // OUT, by Lock

    /**
     * Maps each range to itself; equality of keys decides what counts as a duplicate, and
     * remove(R) takes the stored value from here because remove(Entity, R) matches ranges with ==.
     */
    private final ConcurrentMap<R, R> rangeSet; // Для анализа на коллизию
    private final boolean canRangeInRange = true;


    /**
     * Copies the given ranges into the map and builds the first snapshot in one pass, which costs
     * one sort of the lower bounds and one of the upper bounds.
     */
    protected RangeSet(Ranger<R, C> ranger, Comparator<C> comparator, Class<R> rangeClazz, Class<C> clazz, Set<R> rangeSet)
    {
        this.ranger = ranger;
        this.comparator = comparator;
        this.rangeClazz = rangeClazz;
        this.clazz = clazz;

        entryComaprator = new Comparator<Entry>()
        {
            @Override
            public int compare(Entry o1, Entry o2)
            {
                return comparator.compare(o1.c, o2.c);
            }
        };
        this.rangeSet = new ConcurrentHashMap<>(min(rangeSet.size(), 64));
        for (R range : rangeSet) this.rangeSet.put(range, range);
        entity = create(this.rangeSet, true);
    }

    /**
     * Starts with no ranges: the snapshot's arrays are empty, so every search returns null until
     * ranges are added.
     */
    public RangeSet(Ranger<R, C> ranger, Comparator<C> comparator, Class<R> rangeClazz, Class<C> clazz)
    {
        this(ranger, comparator, rangeClazz, clazz, Collections.<R>emptySet());
    }

    /**
     * Positions in ranges follow the map's key iteration order, and the two entry lists are sorted
     * separately, so minIndex and maxIndex are in general different permutations of 0..size-1.
     * Collections.sort is stable, so equal bounds keep iteration order.
     */
    private Entity create(Map<R, R> rangeSet, boolean canIntersect)
    {
        int size = rangeSet.size();
        List<Entry> minEntry = new ArrayList<>(size);
        List<Entry> maxEntry = new ArrayList<>(size);
        R[] ranges = (R[]) Array.newInstance(rangeClazz, size);
        int i = 0;
        for (R r : rangeSet.keySet())
        {
            ranges[i] = r;
            minEntry.add(new Entry(i, ranger.getMinValue(r)));
            maxEntry.add(new Entry(i, ranger.getMaxValue(r)));
            ++i;
        }

        // сортируем минимальные значения каждого диапазона
        Collections.sort(minEntry, entryComaprator);

        // сортируем максимальные значения каждого диапазона
        Collections.sort(maxEntry, entryComaprator);

        List<C> min = new ArrayList<>(size);
        int[] minIndex = new int[size];
        List<C> max = new ArrayList<>(size);
        int[] maxIndex = new int[size];
        for (i = 0; i < size; ++i)
        {
            Entry e = minEntry.get(i);
            min.add(e.c);
            minIndex[i] = e.index;
        }
        for (i = 0; i < size; ++i)
        {
            Entry e = maxEntry.get(i);
            max.add(e.c);
            maxIndex[i] = e.index;
        }
        // Equal permutations mean that ordering ranges by start also orders them by end; every
        // call in this class passes true, so this check does not run.
        if (!canIntersect && !Arrays.equals(minIndex, maxIndex))
            // Диапазоны (a,b) (c,@) пересекутся. Варианты (a,b) (a,@); (a,@) (b,@)
            throw new IllegalArgumentException();
        // The arrays have exactly the list's size, so toArray fills these runtime-typed arrays
        // instead of allocating new ones.
        C[] maxArray = max.toArray((C[]) Array.newInstance(clazz, size));
        C[] minArray = min.toArray((C[]) Array.newInstance(clazz, size));
        return new Entity(ranger, comparator, rangeClazz, clazz, ranges, minArray, minIndex, maxArray, maxIndex, canIntersect);
    }

    /**
     * Returns a new snapshot with range inserted, copying every array once, so each call costs
     * time linear in the number of ranges.
     */
    private Entity add(Entity entity, R range)
    {
        int minPos = Arrays.binarySearch(entity.min, ranger.getMinValue(range), comparator);
        int maxPos = Arrays.binarySearch(entity.max, ranger.getMaxValue(range), comparator);
        // A missing bound becomes its insertion point: for min = [10, 30] and a new lower bound
        // 20, the search returns -2, giving position 1 and min = [10, 20, 30]. An equal existing
        // bound yields that element's position, and the new bound goes right before it.
        if (minPos < 0) minPos = -minPos - 1;
        if (maxPos < 0) maxPos = -maxPos - 1;
        if (!entity.canRangeInRange && minPos != maxPos)
            // диапазон в диапазоне или пересекаются
            throw new IllegalArgumentException();
        C[] min = (C[]) Array.newInstance(clazz, entity.min.length + 1);
        arraycopy(entity.min, 0, min, 0, minPos);
        min[minPos] = ranger.getMinValue(range);
        arraycopy(entity.min, minPos, min, minPos + 1, entity.min.length - minPos);
        int[] minIndex = new int[entity.minIndex.length + 1];
        arraycopy(entity.minIndex, 0, minIndex, 0, minPos);
        // The new range is appended at the end of ranges, so its position is the old length and no
        // stored position shifts.
        minIndex[minPos] = entity.ranges.length;
        arraycopy(entity.minIndex, minPos, minIndex, minPos + 1, entity.minIndex.length - minPos);

        C[] max = (C[]) Array.newInstance(clazz, entity.max.length + 1);
        arraycopy(entity.max, 0, max, 0, maxPos);
        max[maxPos] = ranger.getMaxValue(range);
        arraycopy(entity.max, maxPos, max, maxPos + 1, entity.max.length - maxPos);
        int[] maxIndex = new int[entity.maxIndex.length + 1];
        arraycopy(entity.maxIndex, 0, maxIndex, 0, maxPos);
        maxIndex[maxPos] = entity.ranges.length;
        arraycopy(entity.maxIndex, maxPos, maxIndex, maxPos + 1, entity.maxIndex.length - maxPos);

        R[] ranges = copyOf(entity.ranges, entity.ranges.length + 1);
        ranges[entity.ranges.length] = range;
        return new Entity(ranger, comparator, rangeClazz, clazz, ranges, min, minIndex, max, maxIndex, entity.canRangeInRange);
    }

    /**
     * Returns a new snapshot without the given object, or the same snapshot when no slot holds
     * that exact instance; an equal but distinct object is not removed.
     */
    private Entity remove(Entity entity, R range)
    {
        int minPos = Arrays.binarySearch(entity.min, ranger.getMinValue(range), comparator);
        int maxPos = Arrays.binarySearch(entity.max, ranger.getMaxValue(range), comparator);
        if (minPos < 0) minPos = -minPos - 1;
        // Among equal lower bounds minPos moves to the last one, and among equal upper bounds
        // maxPos moves to the first one, so the scans below start at the edge of each run of equal
        // bounds. For min = [5, 7, 7, 9], a search for 7 landing on position 1 moves minPos to 2.
        C c = entity.min[minPos];
        for (int i = minPos, size = entity.min.length - 1; i < size; ++i, ++minPos) if (comparator.compare(entity.min[i + 1], c) != 0) break;
        if (maxPos < 0) maxPos = -maxPos - 1;
        c = entity.max[maxPos];
        for (int i = maxPos, size = entity.max.length - 1; i > 0; --i, --maxPos) if (comparator.compare(entity.max[i - 1], c) != 0) break;

        // Найдем диапазон range
        boolean found = false;
        R r = null;
        // Walks lower bounds downward from minPos and, for each, upper bounds upward from maxPos
        // until a slot pair points at range itself; those two positions are the ones deleted
        // below.
        for (int i = minPos; i >= 0; i--)
        {
            r = entity.ranges[entity.minIndex[i]];
            if (comparator.compare(ranger.getMinValue(r), ranger.getMinValue(range)) < 0) break;

            for (int i2 = maxPos; i2 < entity.maxIndex.length; i2++)
            {
                R r2 = entity.ranges[entity.maxIndex[i2]];
                if (comparator.compare(ranger.getMaxValue(r), ranger.getMaxValue(range)) > 0) break;
                if (r == r2 && r == range)
                {
                    // i - index для min
                    minPos = i;
                    // i2 - index для max
                    maxPos = i2;
                    found = true;
                    break;
                }
            }
            if (found) break;
        }
        if (!found) return entity;

        C[] min = (C[]) Array.newInstance(clazz, entity.min.length - 1);
        arraycopy(entity.min, 0, min, 0, minPos);
        arraycopy(entity.min, minPos + 1, min, minPos, entity.min.length - minPos - 1);
        int[] minIndex = new int[entity.minIndex.length - 1];
        arraycopy(entity.minIndex, 0, minIndex, 0, minPos);
        arraycopy(entity.minIndex, minPos + 1, minIndex, minPos, entity.minIndex.length - minPos - 1);
        // Deleting one element from ranges moves every later range down by one, so each stored
        // position greater than the removed one is decremented: with 3 ranges and position 1
        // removed, a stored 2 becomes 1.
        for (int i = 0, size = minIndex.length, value = entity.minIndex[minPos]; i < size; ++i)
            if (minIndex[i] > value) --minIndex[i];

        C[] max = (C[]) Array.newInstance(clazz, entity.max.length - 1);
        arraycopy(entity.max, 0, max, 0, maxPos);
        arraycopy(entity.max, maxPos + 1, max, maxPos, entity.max.length - maxPos - 1);
        int[] maxIndex = new int[entity.maxIndex.length - 1];
        arraycopy(entity.maxIndex, 0, maxIndex, 0, maxPos);
        arraycopy(entity.maxIndex, maxPos + 1, maxIndex, maxPos, entity.maxIndex.length - maxPos - 1);
        // Same shift for the upper-bound positions; entity.maxIndex[maxPos] names the same range
        // as entity.minIndex[minPos].
        for (int i = 0, size = maxIndex.length, value = entity.maxIndex[maxPos]; i < size; ++i)
            if (maxIndex[i] > value) --maxIndex[i];

        // Copies ranges around the removed position in two parts, keeping the order that the
        // adjusted positions rely on.
        R[] ranges = (R[]) Array.newInstance(rangeClazz, entity.ranges.length - 1);
        arraycopy(entity.ranges, 0, ranges, 0, entity.minIndex[minPos]);
        arraycopy(entity.ranges, entity.minIndex[minPos] + 1, ranges, entity.minIndex[minPos], entity.ranges.length - entity.minIndex[minPos] - 1);
        return new Entity(ranger, comparator, rangeClazz, clazz, ranges, min, minIndex, max, maxIndex, entity.canRangeInRange);
    }

    // Добавить диапазон. Асимптотически медленный
    public void add(R range)
    {
        // Holding the lock keeps map and snapshot in step: no other writer can build from a
        // snapshot that lacks this range.
        lock.lock();
        try
        {
            // putIfAbsent tests and records membership in one step; an equal range already present
            // leaves both map and snapshot unchanged.
            if (rangeSet.putIfAbsent(range, range) == null)
            {
                // Создаем новую сущность
                entity = add(entity, range);
            }
        } finally
        {
            lock.unlock();
        }
    }

    // Добавить диапазоны. Асимптотически быстрый
    public void addAll(Set<R> ranges)
    {
        lock.lock();
        try
        {
            boolean changed = false;
            for (R range : ranges)
            {
                // put returns null only for a key not present before; one new range is enough to
                // rebuild, which sorts all bounds once instead of copying arrays for every range.
                if (rangeSet.put(range, range) == null) changed = true;
            }
            if (changed)
            {
                // Создаем новую сущность
                entity = create(rangeSet, true); // canRangeInRange = true // Диапазоны пересекаются
            }
        } finally
        {
            lock.unlock();
        }
    }

    public void set(Set<R> ranges)
    {
        lock.lock();
        try
        {
            // The map is cleared and refilled before the new snapshot is published, but search
            // reads only entity, so readers keep seeing the old ranges until the assignment below.
            rangeSet.clear();
            for (R range : ranges) rangeSet.put(range, range);
            // Создаем новую сущность
            entity = create(rangeSet, true); // canRangeInRange = true // Диапазоны пересекаются
        } finally
        {
            lock.unlock();
        }
    }

    public void remove(R range)
    {
        lock.lock();
        try
        {
            // The map returns its stored value, which is passed on because remove(Entity, R)
            // matches with ==; an absent range leaves everything unchanged.
            R stored = rangeSet.remove(range);
            if (stored != null) entity = remove(entity, stored); // Создаем новую сущность
        } finally
        {
            lock.unlock();
        }
    }

    public void removeAll(Set<R> ranges)
    {
        lock.lock();
        try
        {
            // The method works on a copy so the caller's set is not changed, and only the stored
            // instances of ranges actually stored remain.
            Set<R> stored = new HashSet<>();
            for (R range : ranges) if (rangeSet.containsKey(range)) stored.add(rangeSet.get(range));
            ranges = stored;
            if (rangeSet.keySet().removeAll(ranges))
            {
                // Under 100 removals each one copies the arrays, costing about the count times the
                // size; from 100 on, one rebuild from the remaining map replaces them. The batch
                // runs on a local snapshot and is published once, so readers never see it half
                // applied.
                if (ranges.size() < 100)
                {
                    Entity entity = this.entity;
                    for (R range : ranges) entity = remove(entity, range);
                    this.entity = entity;
                } else entity = create(rangeSet, true); // Создаем новую сущность
            }
        } finally
        {
            lock.unlock();
        }
    }

    public R search(C key)
    {
        // Reading the volatile field once gives one consistent snapshot for the whole lookup, even
        // if a writer publishes a new one meanwhile.
        Entity entity = this.entity;
        return entity.searchCanIntersect(key); // canRangeInRange = true // Диапазоны пересекаются
    }

    public static void main2(String[] args)
    {
        // RangeLong defines no equals or hashCode, so the HashSet below keeps every instance, even
        // two with the same bounds.
        class RangeLong
        {
            private final Long minValue; // включительно
            private final Long maxValue; // включительно

            public RangeLong(long minValue, long maxValue)
            {
                this.minValue = minValue;
                this.maxValue = maxValue;
            }

            @Override
            public String toString()
            {
                return minValue + "-" + maxValue;
            }
        }

        Set<RangeLong> list = new HashSet<>();
        Random rand = new Random();
        for (int i = 0; i < 100000; i++)
        {
            // Lower bounds fall in 0..99999998 and widths in 0..999998.
            long l = rand.nextInt(99999999);
            RangeLong r = new RangeLong(l, l + (rand.nextInt(999999)));
            list.add(r);
        }
    }
}
