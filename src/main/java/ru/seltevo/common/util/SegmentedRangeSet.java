/*
 * Spreads ranges over separate RangeSet2 instances chosen by a key that the Segmenter derives from
 * each range. Ranges whose key is null go to one shared fallback set. Writes route each range to
 * its segment, creating that segment on first use. Lookups ask the named segment first and then
 * fall back to the shared set. Segments live in a concurrent map, and putIfAbsent settles
 * concurrent creation. The class objects, comparator and Ranger from the constructor are handed
 * unchanged to every RangeSet2 built here.
 */
package ru.seltevo.common.util;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class SegmentedRangeSet<K, C, R>
{
	protected final Class<R> clazz;
	protected final Class<C> rangerClass;
	protected final Comparator<C> comparator;
	protected final Ranger<R, C> ranger;

	/**
	 * Segment sets are created on demand and stay in the map even after remove empties them.
	 */
	protected final ConcurrentMap<K, RangeSet2<R, C>> segments;
	protected final RangeSet2<R, C> notSegmented;

	public interface Segmenter<K, R>
	{
		public K segmentKey(R range);
	}

	protected final Segmenter<K, R> segmenter;

	protected SegmentedRangeSet(Class<R> clazz, Class<C> rangerClass, Comparator<C> comparator, Ranger<R, C> ranger, Segmenter<K, R> segmenter)
	{
		this.clazz = clazz;
		this.rangerClass = rangerClass;
		this.comparator = comparator;
		this.ranger = ranger;
		this.segmenter = segmenter;

		this.segments = new ConcurrentHashMap<K, RangeSet2<R, C>>();
		this.notSegmented = new RangeSet2<R, C>(ranger, comparator, clazz, rangerClass);
	}

	/**
	 * Sums every segment and the fallback set; under concurrent writes the sum is not taken
	 * atomically.
	 */
	public int size()
	{
		int size = 0;

		for(RangeSet2<R, C> rangeSet : this.segments.values())
			size += rangeSet.size();

		return size + this.notSegmented.size();
	}

	public void add(R range)
	{
		K key = this.segmenter.segmentKey(range);

		if (key != null)
		{
			RangeSet2<R, C> rangeSet = this.segments.get(key);

			if (rangeSet == null)
			{
				RangeSet2<R, C> newRangeSet = new RangeSet2<R, C>(this.ranger, this.comparator, this.clazz, this.rangerClass);

				// If another thread created the segment meanwhile, its set is kept and the new one
				// is discarded, so both threads add into the same set.
				rangeSet = this.segments.putIfAbsent(key, newRangeSet);

				if (rangeSet == null)
					rangeSet = newRangeSet;
			}

			rangeSet.add(range);
		}
		else
			this.notSegmented.add(range);
	}

	/**
	 * Groups the ranges by key first, so each segment gets one addAll call rather than one add per
	 * range. Ranges equal by equals collapse into one during grouping.
	 */
	protected void addAll(List<R> ranges)
	{
		// Отдельно диапазоны без сегмента
		Set<R> notSegmented = new HashSet<>();
		Map<K, Set<R>> segments = new HashMap<>();

		// Распределяем диапазоны по сегментам
		for (R range : ranges)
		{
			K key = this.segmenter.segmentKey(range);

			if (key != null)
			{
				Set<R> rangeSet = segments.get(key);

				if (rangeSet == null)
					segments.put(key, rangeSet = new HashSet<>());

				rangeSet.add(range);
			}
			else
				notSegmented.add(range);
		}

		// Добавляем диапазоны, которые вне сегментов
		this.notSegmented.addAll(notSegmented);


		// Добавляем диапазоны, которые в сегментах
		for (Map.Entry<K, Set<R>> e : segments.entrySet())
		{
			K key = e.getKey();

			RangeSet2<R, C> rangeSet = this.segments.get(key);

			if (rangeSet == null)
			{
				RangeSet2<R, C> newRangeSet = new RangeSet2<R, C>(this.ranger, this.comparator, this.clazz, this.rangerClass);

				rangeSet = this.segments.putIfAbsent(key, newRangeSet);

				if (rangeSet == null)
					rangeSet = newRangeSet;
			}

			rangeSet.addAll(e.getValue());
		}
	}

	/**
	 * A range whose segment was never created is ignored.
	 */
	public void remove(R range)
	{
		K key = this.segmenter.segmentKey(range);

		if (key != null)
		{
			RangeSet2<R, C> rangeSet = this.segments.get(key);

			if (rangeSet != null)
				rangeSet.remove(range);
		}
		else
			this.notSegmented.remove(range);
	}

	/**
	 * A match in the segment wins; the fallback set is searched when the segment is absent or has
	 * no match.
	 */
	protected R get(K segment, C key)
	{
		RangeSet2<R, C> rangeSet = this.segments.get(segment);

		if (rangeSet != null)
		{
			R result = rangeSet.search(key);

			if (result != null)
				return result;
		}

		return this.notSegmented.search(key);
	}

	protected R get(K segmentKey, C key, Matcher<R> matcher)
	{
		RangeSet2<R, C> rangeSet = this.segments.get(segmentKey);

		if (rangeSet != null)
		{
			R result = rangeSet.get(key, matcher);

			if (result != null)
				return result;
		}

		return this.notSegmented.get(key, matcher);
	}


	/**
	 * Unlike get, this returns only the segment's list when the segment exists, without the
	 * fallback set; the fallback is used only when the segment is missing.
	 */
	protected List<R> listContains(K segmentKey, C key)
	{
		RangeSet2<R, C> rangeSet = this.segments.get(segmentKey);

		if (rangeSet != null)
			return rangeSet.listContains(key);
		else // Если такого сегмента нет
			return this.notSegmented.listContains(key);
	}
}
