/*
 * Keeps a set of ranges, each reduced by a Ranger to a lower and an upper bound of type C, and
 * answers which stored ranges contain a given key. The data lives in an immutable Data snapshot
 * that holds the ranges plus their lower bounds and their upper bounds, each sorted ascending,
 * with index arrays mapping every sorted position back to the ranges array. Lookups read the
 * volatile snapshot without locking. Every mutation takes the lock, updates the rangeSet map and
 * then publishes a new snapshot, either patched by copying arrays (addToData, removeFromData) or
 * rebuilt from the map by createData. The static main methods build small sets of long and IP
 * ranges and print or check lookups.
 */
package ru.seltevo.common.util;

import java.lang.reflect.Array;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

import ru.seltevo.common.inet.IpAddress;
import ru.seltevo.common.inet.IpRange;

public class RangeSet2<R, C> {

	/**
	 * Orders Entry objects by their bound value alone; used only while building a snapshot.
	 */
	private final Comparator<Entry> entryComaprator;
	private final Ranger<R, C> ranger;
	private final Comparator<C> comparator;
	/**
	 * The two Class objects are needed to create arrays of R and C at run time, since generic
	 * arrays cannot be created directly.
	 */
	private final Class<R> rangeClazz;
	private final Class<C> clazz;

	/**
	 * Serializes all writers; readers never take it.
	 */
	private final ReentrantLock lock = new ReentrantLock();
	/**
	 * Current snapshot, replaced as a whole on every change; volatile makes each new snapshot
	 * visible to reading threads.
	 */
	private volatile Data data;
	/**
	 * Maps each range to the instance stored for it, deciding membership by equals and handing
	 * back the stored instance on removal.
	 */
	private final ConcurrentMap<R, R> rangeSet;

	protected RangeSet2(Ranger<R, C> ranger, final Comparator<C> comparator, Class<R> rangeClazz, Class<C> clazz, Set<R> rangeSet) {
		this.ranger = ranger;
		this.comparator = comparator;
		this.rangeClazz = rangeClazz;
		this.clazz = clazz;
		entryComaprator = new Comparator<Entry>() {
			@Override
			public int compare(Entry o1, Entry o2) {
				return comparator.compare(o1.c, o2.c);
			}
		};

		// Initial capacity is capped at 64; the map grows as needed.
		this.rangeSet = new ConcurrentHashMap<R, R>(Math.min(rangeSet.size(), 64));
		for(R range : rangeSet)
			this.rangeSet.put(range, range);
		this.data = createData(this.rangeSet);
	}

	public RangeSet2(Ranger<R, C> ranger, Comparator<C> comparator, Class<R> rangeClazz, Class<C> clazz) {
		this(ranger, comparator, rangeClazz, clazz, Collections.<R>emptySet());
	}

	/**
	 * Counts the ranges in the current snapshot.
	 */
	public int size() {
		return this.data.ranges.length;
	}

	/**
	 * Pairs a bound value with the index of its range in ranges, so the link survives sorting.
	 */
	class Entry {
		final int index;
		final C c;

		public Entry(int index, C c) {
			this.index = index;
			this.c = c;
		}
	}

	/**
	 * Its arrays are not changed after construction; every change builds a new Data.
	 */
	class Data {
		final Ranger<R, C> ranger;
		final Comparator<C> comparator;
		final Class<R> rangeClazz;
		final Class<C> clazz;
		final R[] ranges;
		/**
		 * min holds all lower bounds ascending and minIndex[i] is the position in ranges of the
		 * range whose lower bound is min[i]; max and maxIndex do the same for upper bounds.
		 */
		final C[] min;
		final int[] minIndex;
		final C[] max;
		final int[] maxIndex;

		Data(Ranger<R, C> ranger,
				Comparator<C> comparator,
				Class<R> rangeClazz,
				Class<C> clazz,
				R[] ranges,
				C[] min,
				int[] minIndex,
				C[] max,
				int[] maxIndex) {
			this.ranger = ranger;
			this.comparator = comparator;
			this.rangeClazz = rangeClazz;
			this.clazz = clazz;
			this.ranges = ranges;
			this.min = min;
			this.minIndex = minIndex;
			this.max = max;
			this.maxIndex = maxIndex;
		}

		public R get(C key, Matcher<R> matcher) {
			// Binary search may land on any of several equal bounds, so a hit moves min to the
			// last equal one; -1 means key is below every lower bound, and any other miss becomes
			// the last position below key. With lower bounds 1,5,7 and key 8, binarySearch returns
			// -4, so min = 4 - 2 = 2. Afterwards positions 0..min are exactly the ranges starting
			// at or before key.
			int min = Arrays.binarySearch(this.min, key, comparator);
			if (min >= 0) {
				int size = max.length;
				for(int i = min + 1; i < size && comparator.compare(key, this.min[i]) == 0; i++)
					min = i;
			} else if (min == -1)
				return null;
			else
				min = -min - 2;
			// Mirrors the step above on upper bounds: max becomes the first position whose upper
			// bound is at least key, and a miss past the end means every range ends before key.
			int max = Arrays.binarySearch(this.max, key, comparator);
			if (max >= 0) {
				for(int i = max - 1; i >= 0 && comparator.compare(key, this.max[i]) == 0; i--)
					max = i;
			} else {
				max = -max - 1;
				if (max == this.max.length)
					return null;
			}
			// A containing range lies in both candidate groups, so only the smaller group is
			// scanned, checking the other bound. For ranges [1,10], [5,10], [7,8] and key 8, min =
			// 2 and max = 0; 2 < 3 - 0, so the lower-bound side is scanned and [7,8] is returned.
			if (min < this.max.length - max) {
				// Walks down from the largest qualifying lower bound, so the first accepted hit is
				// the containing range that starts latest; a matcher rejection just continues the
				// walk.
				for(int i = min; i >= 0; i--) {
					R r = ranges[minIndex[i]];
					if (comparator.compare(this.ranger.getMaxValue(r), key) >= 0 && (matcher == null || matcher.matched(r))) {
						assert comparator.compare(ranger.getMinValue(r), key) <= 0;
						return r;
					}
				}
				return null;
			} else {
				int size = this.max.length;
				// Walks up from the smallest qualifying upper bound, so the first accepted hit is
				// the containing range that ends earliest.
				for(int i = max; i < size; i++) {
					R r = ranges[maxIndex[i]];
					if (comparator.compare(ranger.getMinValue(r), key) <= 0 && (matcher == null || matcher.matched(r))) {
						assert comparator.compare(ranger.getMaxValue(r), key) >= 0;
						return r;
					}
				}
				return null;
			}
		}

		public R get(C key) {
			return this.get(key, null);
		}

		/**
		 * Finds the same bound positions as get but collects every containing range; the list is
		 * never null, is empty when nothing matches, and follows the scanned side's order
		 * (descending lower bounds or ascending upper bounds).
		 */
		public List<R> listContains(C key) {
			List<R> result = new ArrayList<R>();
			int min = Arrays.binarySearch(this.min, key, comparator);
			if (min >= 0) {
				int size = this.max.length;
				for(int i = min + 1; i < size && comparator.compare(key, this.min[i]) == 0; i++)
					min = i;
			} else if (min == -1)
				return result;
			else
				min = -min - 2;
			int max = Arrays.binarySearch(this.max, key, comparator);
			if (max >= 0) {
				for(int i = max - 1; i >= 0 && comparator.compare(key, this.max[i]) == 0; i--)
					max = i;
			} else {
				max = -max - 1;
				if (max == this.max.length)
					return result;
			}
			if (min < this.max.length - max) {
				for(int i = min; i >= 0; i--) {
					R r = this.ranges[this.minIndex[i]];
					if (comparator.compare(this.ranger.getMaxValue(r), key) >= 0)
						result.add(r);
				}
				return result;
			} else {
				int size = this.max.length;
				for(int i = max; i < size; i++) {
					R r = this.ranges[this.maxIndex[i]];
					if (comparator.compare(this.ranger.getMinValue(r), key) <= 0)
						result.add(r);
				}
				return result;
			}
		}
	}

	/**
	 * Each range gets its key-iteration position as its index, and its two bounds are sorted
	 * separately while carrying that index. Collections.sort is stable, so equal bounds keep
	 * iteration order.
	 */
	private Data createData(Map<R, R> rangeSet) {
		int size = rangeSet.size();
		List<Entry> min = new ArrayList<Entry>(size);
		List<Entry> max = new ArrayList<Entry>(size);
		R[] ranges = (R[])Array.newInstance(this.rangeClazz, size);

		int i = 0;
		for(R r : rangeSet.keySet()) {
			ranges[i] = r;
			min.add(new Entry(i, ranger.getMinValue(r)));
			max.add(new Entry(i, ranger.getMaxValue(r)));
			i++;
		}

		Collections.sort(min, entryComaprator);
		Collections.sort(max, entryComaprator);

		List<C> mins = new ArrayList<C>(size);
		int[] minIndex = new int[size];
		List<C> maxs = new ArrayList<C>(size);
		int[] maxIndex = new int[size];
		for(i = 0; i < size; i++) {
			Entry e = min.get(i);
			mins.add(e.c);
			minIndex[i] = e.index;
		}
		for(i = 0; i < size; i++) {
			Entry e = max.get(i);
			maxs.add(e.c);
			maxIndex[i] = e.index;
		}

		C[] maxArray = maxs.toArray((C[])Array.newInstance(this.clazz, size));
		C[] minArray = mins.toArray((C[])Array.newInstance(this.clazz, size));

		return new Data(ranger, comparator, this.rangeClazz, this.clazz, ranges, minArray, minIndex, maxArray, maxIndex);
	}

	private Data addToData(Data entity, R range) {
		// A miss yields the insertion point and a hit inserts before the equal bound found; either
		// way the arrays stay sorted.
		int minPos = Arrays.binarySearch(entity.min, ranger.getMinValue(range), comparator);
		int maxPos = Arrays.binarySearch(entity.max, ranger.getMaxValue(range), comparator);
		if (minPos < 0) {
			minPos = -minPos - 1;
		}
		if (maxPos < 0) {
			maxPos = -maxPos - 1;
		}
		// Each array is copied one slot longer with the new value shifted in, leaving the old
		// snapshot unchanged for threads still reading it.
		C[] min = (C[])Array.newInstance(this.clazz, entity.min.length + 1);
		System.arraycopy(entity.min, 0, min, 0, minPos);
		min[minPos] = ranger.getMinValue(range);
		System.arraycopy(entity.min, minPos, min, minPos + 1, entity.min.length - minPos);

		int[] minIndex = new int[entity.minIndex.length + 1];
		System.arraycopy(entity.minIndex, 0, minIndex, 0, minPos);
		// The new range is appended to ranges, so its index is the old length and no existing
		// index shifts.
		minIndex[minPos] = entity.ranges.length;
		System.arraycopy(entity.minIndex, minPos, minIndex, minPos + 1, entity.minIndex.length - minPos);

		C[] max = (C[])Array.newInstance(this.clazz, entity.max.length + 1);
		System.arraycopy(entity.max, 0, max, 0, maxPos);
		max[maxPos] = ranger.getMaxValue(range);
		System.arraycopy(entity.max, maxPos, max, maxPos + 1, entity.max.length - maxPos);

		int[] maxIndex = new int[entity.maxIndex.length + 1];
		System.arraycopy(entity.maxIndex, 0, maxIndex, 0, maxPos);
		maxIndex[maxPos] = entity.ranges.length;
		System.arraycopy(entity.maxIndex, maxPos, maxIndex, maxPos + 1, entity.maxIndex.length - maxPos);

		R[] ranges = Arrays.copyOf(entity.ranges, entity.ranges.length + 1);
		ranges[entity.ranges.length] = range;

		return new Data(ranger, comparator, rangeClazz, clazz, ranges, min, minIndex, max, maxIndex);
	}

	/**
	 * Looks for the entry that is the very same object as range (==, not equals) and returns a
	 * snapshot with it cut from all five arrays, or the given snapshot unchanged when there is no
	 * such entry.
	 */
	private Data removeFromData(Data entity, R range) {
		int minPos = Arrays.binarySearch(entity.min, ranger.getMinValue(range), comparator);
		int maxPos = Arrays.binarySearch(entity.max, ranger.getMaxValue(range), comparator);
		if (minPos < 0) {
			minPos = -minPos - 1;
		}
		// Moves minPos to the last lower bound equal to range's and maxPos to the first equal
		// upper bound, so the loops below start at the edges of those equal runs.
		C c = entity.min[minPos];
		int size = entity.min.length - 1;
		while(minPos < size && comparator.compare(entity.min[minPos + 1], c) == 0)
			minPos++;
		if (maxPos < 0) {
			maxPos = -maxPos - 1;
		}
		c = entity.max[maxPos];
		while(maxPos > 0 && comparator.compare(entity.max[maxPos - 1], c) == 0)
			maxPos--;

		R r = null;
		// The outer loop walks lower-bound positions downward and stops once a lower bound falls
		// below range's; the inner loop walks upper-bound positions upward from maxPos.
		for(int i = minPos; i >= 0; i--) {
			r = entity.ranges[entity.minIndex[i]];
			if (comparator.compare(ranger.getMinValue(r), ranger.getMinValue(range)) < 0)
				break;

			final int size1 = entity.maxIndex.length;
			for(int j = maxPos; j < size1; j++) {
				R r2 = entity.ranges[entity.maxIndex[j]];
				if (comparator.compare(ranger.getMaxValue(r), ranger.getMaxValue(range)) > 0)
					break;
				// The matching object sits at position i of the sorted lower bounds and position j
				// of the sorted upper bounds; those two slots are dropped.
				if (r == r2 && r == range) {
					minPos = i;
					maxPos = j;

					C[] min = (C[])Array.newInstance(this.clazz, entity.min.length - 1);
					System.arraycopy(entity.min, 0, min, 0, minPos);
					System.arraycopy(entity.min, minPos + 1, min, minPos, entity.min.length - minPos - 1);

					int[] minIndex = new int[entity.minIndex.length - 1];
					System.arraycopy(entity.minIndex, 0, minIndex, 0, minPos);
					System.arraycopy(entity.minIndex, minPos + 1, minIndex, minPos, entity.minIndex.length - minPos - 1);
					final int iiSize = minIndex.length;
					// pos is the removed range's index in ranges; since ranges is compacted below,
					// every larger index drops by one, so removing index 1 of 3 turns indices 0,2
					// into 0,1.
					int pos = entity.minIndex[minPos];
					for(int ii = 0; ii < iiSize; ii++)
						if (minIndex[ii] > pos)
							minIndex[ii]--;

					C[] max = (C[])Array.newInstance(this.clazz, entity.max.length - 1);
					System.arraycopy(entity.max, 0, max, 0, maxPos);
					System.arraycopy(entity.max, maxPos + 1, max, maxPos, entity.max.length - maxPos - 1);

					int[] maxIndex = new int[entity.maxIndex.length - 1];
					System.arraycopy(entity.maxIndex, 0, maxIndex, 0, maxPos);
					System.arraycopy(entity.maxIndex, maxPos + 1, maxIndex, maxPos, entity.maxIndex.length - maxPos - 1);
					final int iiSize1 = maxIndex.length;
					int pos1 = entity.maxIndex[maxPos];
					for(int ii = 0; ii < iiSize1; ii++)
						if (maxIndex[ii] > pos1)
							maxIndex[ii]--;

					R[] ranges = (R[])Array.newInstance(this.rangeClazz, entity.ranges.length - 1);
					// Copies ranges around the removed index, preserving the order the index
					// arrays were just renumbered for.
					System.arraycopy(entity.ranges, 0, ranges, 0, entity.minIndex[minPos]);
					System.arraycopy(entity.ranges, entity.minIndex[minPos] + 1, ranges, entity.minIndex[minPos], entity.ranges.length
							- entity.minIndex[minPos]
							- 1);

					return new Data(ranger, comparator, this.rangeClazz, this.clazz, ranges, min, minIndex, max, maxIndex);
				}
			}
		}
		return entity;
	}

	/**
	 * A range already in the map by equals is ignored; a new one is inserted incrementally and the
	 * volatile write publishes the result.
	 */
	public void add(R range) {
		lock.lock();
		try {
			if (this.rangeSet.putIfAbsent(range, range) == null) {
				this.data = addToData(this.data, range);
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Rebuilds the snapshot once, and only when at least one range was new.
	 */
	public void addAll(Set<R> ranges) {
		lock.lock();
		try {
			boolean changed = false;
			for(R range : ranges)
				if (this.rangeSet.put(range, range) == null)
					changed = true;

			if (changed)
				this.data = createData(this.rangeSet);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Readers keep seeing the old snapshot while the map is cleared and refilled, until the
	 * rebuilt one is assigned.
	 */
	public void set(Set<R> ranges) {
		lock.lock();
		try {
			this.rangeSet.clear();
			for(R range : ranges)
				this.rangeSet.put(range, range);
			this.data = createData(this.rangeSet);
		} finally {
			lock.unlock();
		}
	}

	public void remove(R range) {
		lock.lock();
		try {
			R stored = this.rangeSet.remove(range);
			if (stored != null) {
				// Passes the instance the map had stored, which is what the snapshot holds;
				// removeFromData matches by reference, so an equal but distinct object would match
				// nothing.
				this.data = removeFromData(this.data, stored);
			}
		} finally {
			lock.unlock();
		}
	}

	public void removeAll(Set<R> ranges) {
		lock.lock();
		try {
			// Works on a copy, so the caller's set is never modified. Only the stored instances of
			// ranges actually present are kept.
			Set<R> stored = new HashSet<R>();
			for(R range : ranges)
				if (this.rangeSet.containsKey(range))
					stored.add(this.rangeSet.get(range));
			ranges = stored;
			// Nothing is rebuilt when none of the ranges was present.
			if (this.rangeSet.keySet().removeAll(ranges)) {
				// Each incremental removal copies every array, so fewer than 50 removals are
				// applied one by one on a local snapshot and 50 or more trigger a full rebuild
				// from the map.
				if (ranges.size() < 50) {
					Data data = this.data;
					for(R range : ranges)
						data = removeFromData(data, range);
					// Publishing once at the end keeps readers from seeing a half-removed state.
					this.data = data;
				} else {
					this.data = createData(this.rangeSet);
				}
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Reads the volatile snapshot once, so each query sees one consistent state without taking the
	 * lock.
	 */
	public List<R> listContains(C key) {
		return this.data.listContains(key);
	}

	public R get(C key, Matcher<R> matcher) {
		return this.data.get(key, matcher);
	}

	public R get(C key) {
		return this.data.get(key);
	}

	/**
	 * Same lookup as get(C).
	 */
	public R search(C key) {
		return this.data.get(key);
	}

	/**
	 * Walks one fixed snapshot in ascending lower-bound order; later changes are not seen and
	 * remove is unsupported.
	 */
	class Iter implements Iterator<R> {
		final Data data;
		int index = 0;

		Iter(Data data) {
			this.data = data;
		}

		@Override
		public boolean hasNext() {
			if (this.index < data.minIndex.length) {
				return true;
			}
			return false;
		}

		@Override
		public R next() {
			return this.data.ranges[this.data.minIndex[this.index++]];
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Captures the snapshot current at the moment of the call.
	 */
	public Iterator<R> iterator() {
		return new Iter(this.data);
	}

	/**
	 * Randomized check: 100000 ranges [l, l + k] with l in 0..99998 and k in 0..2, each covered
	 * point recorded in set, then 5000000 random searches must return a range holding the key
	 * exactly when set contains it.
	 */
	public static void main2(String[] args) {
		Comparator<Long> comparator = new Comparator<Long>() {
			@Override
			public int compare(Long o1, Long o2) {
				return o1.compareTo(o2);
			}

		};
		Set<RangeLong> list = new HashSet<RangeLong>();
		Set<Long> set = new HashSet<Long>();
		long l = 0;
		RangeLong r = null;
		Random rand = new Random();
		for(int i = 0; i < 100000; i++) {
			l = rand.nextInt(99999);
			int k = rand.nextInt(3);

			set.add(l);
			for(int j = 0; j <= k; j++)
				set.add(l + j);

			r = new RangeLong(l, l + k);
			list.add(r);
		}

		Ranger<RangeLong, Long> ranger = new Ranger<RangeLong, Long>() {
			@Override
			public Long getMaxValue(RangeLong r) {
				return r.maxValue;
			}

			@Override
			public Long getMinValue(RangeLong r) {
				return r.minValue;
			}
		};
		// RangeLong does not override equals or hashCode, so every generated range is a distinct
		// entry even when bounds repeat.
		RangeSet2<RangeLong, Long> rangeList = new RangeSet2<RangeLong, Long>(ranger, comparator, RangeLong.class, Long.class, list);
		System.out.println(123);

		System.out.println(123);
		int found = 0;
		for(int i = 0; i < 5000000; i++) {
			l = rand.nextInt(99999);
			r = rangeList.search(l);
			if (r != null) {
				if (r.minValue > l || r.maxValue < l) {
					System.out.println(r);
					System.out.println(l);
					throw new IllegalArgumentException();
				}
				found++;
				if (!set.contains(l)) {
					System.out.println(r);
					System.out.println(l);
					throw new IllegalArgumentException();
				}
			} else {
				if (set.contains(l)) {
					System.out.println(r);
					System.out.println(l);
					throw new IllegalArgumentException();
				}
			}
		}
		System.out.println(found);

	}

	/**
	 * Long range used by the test mains; its instances compare by identity.
	 */
	static class RangeLong {
		private final Long minValue;
		private final Long maxValue;

		public RangeLong(long minValue, long maxValue) {
			this.minValue = minValue;
			this.maxValue = maxValue;
		}

		@Override
		public String toString() {
			return new StringBuilder("[").append(minValue).append("-").append(maxValue).append("]").toString();
		}

	}

	/**
	 * Small example with overlapping long ranges, printing those that contain 8.
	 */
	public static void main3(String[] args) {
		Ranger<RangeLong, Long> ranger = new Ranger<RangeLong, Long>() {
			@Override
			public Long getMaxValue(RangeLong r) {
				return r.maxValue;
			}

			@Override
			public Long getMinValue(RangeLong r) {
				return r.minValue;
			}
		};
		Comparator<Long> comparator = new Comparator<Long>() {
			@Override
			public int compare(Long o1, Long o2) {
				return o1.compareTo(o2);
			}

		};
		RangeSet2<RangeLong, Long> rangeSet = new RangeSet2<RangeLong, Long>(ranger, comparator, RangeLong.class, Long.class);

		rangeSet.add(new RangeLong(1, 10));
		rangeSet.add(new RangeLong(5, 10));
		rangeSet.add(new RangeLong(100, 120));
		rangeSet.add(new RangeLong(1000, 1001));
		rangeSet.add(new RangeLong(7, 8));

		rangeSet.add(new RangeLong(1, 8));
		rangeSet.add(new RangeLong(6, 100));

		// A new RangeLong object, so with identity equality it is stored as a second range with
		// the same bounds.
		rangeSet.add(new RangeLong(1000, 1001));

		// Five ranges contain 8: [1-10], [5-10], [7-8], [1-8], [6-100]; with lower bounds
		// 1,1,5,6,7,100,1000,1000 and upper bounds 8,8,10,10,100,120,1001,1001 the lookup gets min
		// = 4 and max = 0 and scans the lower-bound side.
		System.out.println(rangeSet.listContains(8L));

	}

	/**
	 * Orders raw address bytes through IpAddress.compare, for ranges keyed by byte[].
	 */
	protected final static Comparator<byte[]> COMPARATOR = new Comparator<byte[]>() {
		@Override
		public int compare(byte[] o1, byte[] o2) {
			return IpAddress.compare(o1, o2);
		}
	};

	/**
	 * Stores single-address IpRange objects built from resolved address bytes and prints the
	 * ranges containing one of those addresses.
	 */
	public static void main(String[] args) throws UnknownHostException {
		Ranger<IpRange, byte[]> ranger = new Ranger<IpRange, byte[]>() {
			@Override
			public byte[] getMaxValue(IpRange r) {
				return r.getAddressTo();
			}

			@Override
			public byte[] getMinValue(IpRange r) {
				return r.getAddressFrom();
			}
		};
		RangeSet2<IpRange, byte[]> rangeSet = new RangeSet2<IpRange, byte[]>(ranger, COMPARATOR, IpRange.class, byte[].class);

		byte[] address = InetAddress.getByName("192.168.2.138").getAddress();
		rangeSet.add(new IpRange(address, address));
		address = InetAddress.getByName("192.168.2.148").getAddress();
		rangeSet.add(new IpRange(address, address));
		address = InetAddress.getByName("192.168.2.167").getAddress();
		rangeSet.add(new IpRange(address, address));
		address = InetAddress.getByName("192.168.2.169").getAddress();
		rangeSet.add(new IpRange(address, address));
		address = InetAddress.getByName("192.168.2.144").getAddress();
		rangeSet.add(new IpRange(address, address));

		// Adds another range for an address already used; whether it is kept as a duplicate
		// depends on IpRange's equals and hashCode.
		address = InetAddress.getByName("192.168.2.144").getAddress();
		rangeSet.add(new IpRange(address, address));

		address = InetAddress.getByName("192.168.2.111").getAddress();
		rangeSet.add(new IpRange(address, address));

		address = InetAddress.getByName("192.168.2.100").getAddress();
		rangeSet.add(new IpRange(address, address));

		address = InetAddress.getByName("192.168.2.123").getAddress();
		rangeSet.add(new IpRange(address, address));

		System.out.println(rangeSet.listContains(InetAddress.getByName("192.168.2.144").getAddress()));
	}
}
