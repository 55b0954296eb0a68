/*
 * Holds a read-only set of longs as closed intervals, with flat positions 0..size-1 laid over them
 * in order. A text such as "1-3,7" goes through parseString into pairs. The list constructor
 * merges those pairs transitively and assigns positions. The iterator, contains, get and next then
 * read that fixed array. The exclusion search skips any value held by one of several sets.
 * Positions and size are ints, so the total count is assumed to fit in an int.
 */
package ru.seltevo.common.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ru.seltevo.common.Utils;

public class RangedLongSet extends AbstractSet<Long>
{
	protected final Range[] ranges;
	/**
	 * Computed with int casts, so each span and the total must fit in an int.
	 */
	protected final int size;

	private static class Range
	{
		final long start, end;
		final int indexStart, indexEnd;

		public Range(long start, long end, int indexStart, int indexEnd)
		{
			this.start = start;
			this.end = end;
			this.indexStart = indexStart;
			this.indexEnd = indexEnd;
		}
	}

	/**
	 * Takes {start, end}, both inclusive; an inverted pair gives an empty set.
	 */
	public RangedLongSet(long[] range)
	{
		if (range[1] < range[0])
		{
			this.ranges = new Range[0];
			this.size = 0;
		}
		else
		{
			Range[] r = new Range[1];
			r[0] = new Range(range[0], range[1], 0, (int)(range[1] - range[0]));
			this.ranges = r;
			this.size = (int)(range[1] - range[0] + 1);
		}
	}

	/**
	 * Skips inverted pairs and widens the first kept interval that a pair overlaps, then lets
	 * mergeFollowing absorb the others the widened one now overlaps. For {1,2}, {5,6}, {2,5}:
	 * {2,5} widens {1,2} to {1,5}, which now overlaps {5,6}, leaving one interval {1,6}. Touching
	 * intervals stay separate.
	 */
	public RangedLongSet(List<long[]> ranges)
	{
		{
			List<long[]> list = new ArrayList<>(ranges.size());

			nextRange: for (long[] r : ranges)
			{
				if (r[1] < r[0])
					continue;

				// Нужно ли объединить два разных промежутка
				for (long[] range : list)
				{
					if (range[0] <= r[1] && range[1] >= r[0])
					{
						range[0] = Math.min(range[0], r[0]);
						range[1] = Math.max(range[1], r[1]);
						// Needed because widening can bridge intervals kept earlier; without it
						// they would stay as overlapping entries and their shared values would be
						// counted twice.
						mergeFollowing(list, range);

						continue nextRange;
					}
				}


				list.add(new long[]{r[0], r[1]});
			}

			int rangeSize = 0;
			List<Range> result = new ArrayList<Range>(list.size());

			// Positions follow list order; each interval begins one past the previous indexEnd.
			for (long[] range : list)
			{
				int dif = (int)(range[1] - range[0]);

				result.add(new Range(range[0], range[1], rangeSize, rangeSize + dif));

				rangeSize += dif + 1;
			}

			this.ranges = result.toArray(new Range[result.size()]);
			this.size = rangeSize;
		}
	}

	/**
	 * Removes every other interval that overlaps merged and folds its bounds into merged; the
	 * identity check keeps merged itself in the list.
	 */
	private static void mergeFollowing(List<long[]> list, long[] merged)
	{
		for (Iterator<long[]> it = list.iterator(); it.hasNext();)
		{
			long[] other = it.next();

			if (other != merged && other[0] <= merged[1] && other[1] >= merged[0])
			{
				merged[0] = Math.min(merged[0], other[0]);
				merged[1] = Math.max(merged[1], other[1]);
				it.remove();
			}
		}
	}

	@Override
	public Iterator<Long> iterator()
	{
		return new Iterator<Long>()
		{
			private int index = 0;
			private Range range = RangedLongSet.this.ranges.length > 0 ? RangedLongSet.this.ranges[0] : null;
			// A null current means the iterator is exhausted; with no intervals it is empty from
			// the start.
			private Long current = RangedLongSet.this.ranges.length > 0 ? RangedLongSet.this.ranges[0].start : null;

			@Override
			public boolean hasNext()
			{
				if (this.current != null)
					return true;

				return false;
			}

			@Override
			public Long next()
			{
				Long current = this.current;

				// Advances by one, moving to the next interval's start after end, or to null after
				// the last interval.
				Long next = current + 1;

				// Если конец текущего промежутка
				if (next > this.range.end)
				{
					if (++this.index < RangedLongSet.this.ranges.length)
					{
						this.range = RangedLongSet.this.ranges[this.index];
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
		// Long and Integer arguments are both accepted, with an Integer widened for the
		// comparison; anything else, including null, gives false.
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
	 * Gives start plus the offset into the matching interval; out-of-range positions give null.
	 */
	public Long get(int index)
	{
		for (Range r : this.ranges)
			if (index >= r.indexStart && index <= r.indexEnd)
				return r.start + (index - r.indexStart);

		return null;
	}

	/**
	 * Scans forward from position index to the end, then wraps to positions 0..index-1. It returns
	 * the first value contained in none of excepts, or null. With no sets it returns the value at
	 * a valid index itself. With {3..5} and excepts {4}, {5}, next(1, ...) skips 4 and 5 and wraps
	 * to 3.
	 */
	@SuppressWarnings("unchecked")
	public Long next(int index, Set<Long>... excepts)
	{
		// Текущий индекс
		int pos = index;

		// К взвращаемый результат
		long result;

		for (Range r : this.ranges)
		{
			// Значение для текущего индекса в текущем промежутке
			result = r.start + (pos - r.indexStart);

			while ((pos >= r.indexStart && pos <= r.indexEnd))
			{
				// Set as soon as any one set holds the value; a single hit is enough to skip it.
				boolean isInExcept = false;

				// Если нужно исключать
				for(Set<Long> except : excepts)
				{
					if (except.contains(result))
					{
						isInExcept = true;

						break;
					}
				}

				if (isInExcept == false)
					return result;
				else
				{
					pos++;
					result++;
				}
			}
		}

		// The wrap pass starts at position 0 and is bounded by index, so no position is checked
		// twice.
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
				boolean isInExcept = false;

				// Если нужно исключать
				for(Set<Long> except : excepts)
				{
					if (except.contains(result))
					{
						isInExcept = true;

						break;
					}
				}

				if (isInExcept == false)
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

	@Override
	public String toString()
	{
		// Lists each interval as start - end, indexStart, indexEnd; {3..5} prints RangeLongSet [3
		// - 5, 0, 2; ], size: 3.
		StringBuilder result = new StringBuilder("RangeLongSet [");

		for (Range range : this.ranges)
		{
			result.append(range.start);
			result.append(" - ");
			result.append(range.end);
			result.append(", ");
			result.append(range.indexStart);
			result.append(", ");
			result.append(range.indexEnd);
			result.append("; ");
		}

		result.append("], size: ");

		result.append(this.size);

		return result.toString();
	}

	/**
	 * Splits on commas; each item is either one number or low-high, so "1-3,7" gives {1,3} and
	 * {7,7} before merging. An item that splits into more than two pieces on '-', such as "1-2-3",
	 * is skipped.
	 */
	public static RangedLongSet parseString(String input)
	{
		List<long[]> ranges = new ArrayList<long[]>();
		for(String part : input.split(","))
		{
			long start, end;

			String[] bounds = part.split("-");

			switch(bounds.length)
			{
				case 1:
					start = Utils.parseLong(bounds[0]);
					end = start;
					break;

				case 2:
					start = Utils.parseLong(bounds[0]);
					end = Utils.parseLong(bounds[1]);

					break;

				default:
					continue;
			}

			ranges.add(new long[] {start, end});
		}

		return new RangedLongSet(ranges);
	}
}
