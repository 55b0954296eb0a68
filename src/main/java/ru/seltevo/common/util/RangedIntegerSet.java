/*
 * Stores a read-only set of ints as closed intervals, kept in the order they were first given.
 * Each interval is also tagged with the run of flat positions it covers, and the positions
 * 0..size-1 run on without gaps from one interval to the next. Both constructors build the
 * interval array once. After that, the iterator, contains and get only read it. next and
 * nextReverse use the flat positions to search around the set for the first value that is not in
 * an exclusion set, wrapping past the ends.
 */
package ru.seltevo.common.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class RangedIntegerSet extends AbstractSet<Integer>
{
	/**
	 * Intervals in given order; each indexStart equals the total length of the intervals before
	 * it.
	 */
	protected final Range[] ranges;
	/**
	 * Total count of values: the last indexEnd plus one, or 0 when there are no intervals.
	 */
	protected final int size;

	/**
	 * Closed interval start..end whose values sit at flat positions indexStart..indexEnd; both
	 * spans have the same length.
	 */
	private static class Range
	{
		final int start, end,
				indexStart, indexEnd;

		public Range(int start, int end, int indexStart, int indexEnd)
		{
			this.start = start;
			this.end = end;
			this.indexStart = indexStart;
			this.indexEnd = indexEnd;
		}
	}

	/**
	 * Takes {start, end}, both inclusive. An inverted pair such as {5, 3} gives an empty set,
	 * while {3, 5} gives one interval at positions 0..2 and size 3.
	 */
	public RangedIntegerSet(int[] range)
	{
		if (range[1] < range[0])
		{
			this.ranges = new Range[0];
			this.size = 0;
		}
		else
		{
			Range[] r = new Range[1];
			r[0] = new Range(range[0], range[1], 0, range[1] - range[0]);
			this.ranges = r;
			this.size = range[1] - range[0] + 1;
		}
	}

	/**
	 * Skips inverted pairs and widens, in place, the first kept interval that a pair overlaps.
	 * Pairs that only touch, like {1,2} and {3,4}, stay separate. The kept intervals are fresh
	 * copies, so the caller's arrays are not changed. For {3,5},{10,11} the positions are 0..2 and
	 * 3..4 and the size is 5.
	 */
	public RangedIntegerSet(List<int[]> ranges)
	{
		{
			List<int[]> list = new ArrayList<int[]>(ranges.size());

			nextRange: for (int[] r : ranges)
			{
				if (r[1] < r[0])
					continue;

				// Нужно ли объединить два разных промежутка
				for (int[] range : list)
				{
					if (range[0] <= r[1] && range[1] >= r[0])
					{
						range[0] = Math.min(range[0], r[0]);
						range[1] = Math.max(range[1], r[1]);

						continue nextRange;
					}
				}


				list.add(new int[]{r[0], r[1]});
			}

			int rangeSize = 0;
			List<Range> result = new ArrayList<Range>(list.size());

			// Each interval starts one position past where the previous one ended.
			for (int[] range : list)
			{
				int dif = (range[1] - range[0]);

				result.add(new Range(range[0], range[1], rangeSize, rangeSize + dif));

				rangeSize += dif + 1;
			}

			this.ranges = result.toArray(new Range[result.size()]);
			this.size = rangeSize;
		}
	}

	@Override
	public Iterator<Integer> iterator()
	{
		return new Iterator<Integer>()
		{
			private int index = 0;
			// With no intervals, range and current both start as null, so hasNext is false at
			// once.
			private Range range = RangedIntegerSet.this.ranges.length > 0 ? RangedIntegerSet.this.ranges[0] : null;
			private Integer current = RangedIntegerSet.this.ranges.length > 0 ? RangedIntegerSet.this.ranges[0].start : null;

			@Override
			public boolean hasNext()
			{
				if (this.current != null)
					return true;

				return false;
			}

			@Override
			public Integer next()
			{
				Integer current = this.current;

				// Past the interval's end, this jumps to the next interval's start; after the last
				// interval current becomes null, which ends iteration.
				Integer next = current + 1;

				// Если конец текущего промежутка
				if (next > this.range.end)
				{
					if (++this.index < RangedIntegerSet.this.ranges.length)
					{
						this.range = RangedIntegerSet.this.ranges[this.index];
						next = this.range.start;
					}
					else
						next = null;
				}

				this.current = next;

				return current;
			}

			@Override
			public void remove()
			{
				throw new UnsupportedOperationException();
			}
		};
	}

	@Override
	public int size()
	{
		return this.size;
	}

	@Override
	public boolean contains(Object o)
	{
		// Long and Integer arguments are checked against the bounds by a linear scan; any other
		// type, and null, gives false.
		if (o instanceof Long)
		{
			Long value = (Long)o;

			for (Range r : this.ranges)
				if (value >= r.start && value <= r.end)
					return true;

			return false;
		}
		else if (o instanceof Integer)
		{
			Integer value = (Integer)o;

			for (Range r : this.ranges)
				if (value >= r.start && value <= r.end)
					return true;

			return false;
		}
		else
			return false;
	}

	@Override
	public boolean containsAll(Collection<?> c)
	{
		return super.containsAll(c);
	}

	@Override
	public boolean isEmpty()
	{
		if (this.size == 0)
			return true;

		return false;
	}

	/**
	 * Maps a position to its value. Position 3 in {3..5, 10..11} gives 10 + (3 - 3) = 10.
	 * Positions outside 0..size-1 give null.
	 */
	public Integer get(int index)
	{
		for (Range r : this.ranges)
			if (index >= r.indexStart && index <= r.indexEnd)
				return r.start + (index - r.indexStart);

		return null;
	}

	/**
	 * Scans forward from position index, crossing into later intervals, then wraps to positions
	 * 0..index-1. It returns the first value not in except, or null when every value is excluded.
	 * With {3..5}, next(1, {4}) gives 5, and next(1, {4, 5}) wraps and gives 3.
	 */
	public Integer next(int index, Set<Integer> except)
	{
		// Текущий индекс
		int pos = index;

		// К взвращаемый результат
		int result;

		for (Range r : this.ranges)
		{
			// Значение для текущего индекса в текущем промежутке
			result = r.start + (pos - r.indexStart);

			while ((pos >= r.indexStart && pos <= r.indexEnd))
			{
					// Если не нужно исключать
				if (except.contains(result) == false)
					return result;
				else
				{
					pos++;
					result++;
				}
			}
		}

		// The wrap pass restarts at position 0 and stops before index, since the first pass
		// already covered index and beyond.
		pos = 0;

		// Если не нашли по этому, начнем с начала
		for (Range r : this.ranges)
		{
			// Если не заходим не пробуем - зачем.
			if (r.indexStart >= index)
				continue;

			// Значение для текущего индекса в текущем промежутке
			result = r.start + (pos - r.indexStart);

			// Укладываемся в границы диапазона
			while ((pos >= r.indexStart && pos <= r.indexEnd) && pos < index)
			{
				// Если не нужно исключать
				if (except.contains(result) == false)
					return result;
				else
				{
					pos++;
					result++;
				}
			}
		}

		return null;
	}

	/**
	 * Here the first pass checks 4 and then 3, both excluded; the wrap pass starts at position 2
	 * and prints 5.
	 */
	public static void main(String[] args)
	{
		RangedIntegerSet r = new RangedIntegerSet(new int[]{3, 5});

		System.out.println(r.nextReverse(1, new HashSet<>(Arrays.asList(3, 4))));
	}

	/**
	 * Mirror of next: scans downward from position index through earlier intervals, then wraps to
	 * positions size-1 down to index+1; gives null if everything is excluded.
	 */
	public Integer nextReverse(int index, Set<Integer> except)
	{
		// Текущий индекс
		int pos = index;

		// К взвращаемый результат
		int result;

		for (int j = this.ranges.length - 1; j >= 0; j--)
		{
			Range r = this.ranges[j];

			// Значение для текущего индекса в текущем промежутке
			result = r.start + (pos - r.indexStart);

			while ((pos >= r.indexStart && pos <= r.indexEnd))
			{
				if (except.contains(result) == false)
					return result;
				else
				{
					pos--;
					result--;
				}
			}
		}

		// The wrap pass starts at the last position and skips intervals lying wholly at or below
		// index.
		pos = this.size - 1;

		// Если не нашли по этому, начнем с конца
		for (int j = this.ranges.length - 1; j >= 0; j--)
		{
			Range r = this.ranges[j];

			// Если не заходим не пробуем - зачем.
			if (r.indexEnd <= index)
				continue;

			// Значение для текущего индекса в текущем промежутке
			result = r.start + (pos - r.indexStart);

			// Укладываемся в границы диапазона
			while ((pos >= r.indexStart && pos <= r.indexEnd) && pos > index)
			{
				// Если не нужно исключать
				if (except.contains(result) == false)
					return result;
				else
				{
					pos--;
					result--;
				}
			}
		}

		return null;
	}
}
