/*
 * Set of time-bounded items, each carrying an Integer id, whose queries by date or time range
 * return ids, id sets or id-keyed maps. Each query method forwards to its AbstractPeriodItemSet2
 * counterpart along with the stored Converter. By default the converter reads the item's id field,
 * and a caller-supplied converter can derive other Integer keys. Two items coincide only if their
 * ids are equal and both time bounds compare equal with ==.
 */
package ru.seltevo.common.util;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("serial")
public abstract class PeriodItemSet2<I extends PeriodItemSet2.PeriodItem> extends AbstractPeriodItemSet2<I> {

	public static class PeriodItem extends AbstractPeriodItemSet2.PeriodItem {
	
		public final Integer id;
	
		public PeriodItem(Integer id, Date timeFrom, Date timeTo) {
			super(timeFrom, timeTo);
			this.id = id;
		}
	
		public PeriodItem(Integer id, long timeFrom, long timeTo) {
			super(timeFrom, timeTo);
			this.id = id;
		}
	
	}
	
	/**
	 * Declared as an inner class because it needs the set's item type I.
	 */
	final class DefaultConverter implements Converter<I, Integer> {

		@Override
		public Integer convert(I value) {
			return value.id;
		}

	}
	
	/**
	 * Key extractor passed to every superclass query. It is fixed at construction.
	 */
	private final Converter<I, Integer> converter;
	
	public PeriodItemSet2(List<I> entryList) {
		super(entryList);
		converter = new DefaultConverter();
	}

	protected PeriodItemSet2(I[] entries) {
		super(entries);
		converter = new DefaultConverter();
	}

	/**
	 * The supplied converter replaces the id lookup in every query.
	 */
	public PeriodItemSet2(List<I> entryList, Converter<I, Integer> converter) {
		super(entryList);
		this.converter = converter;
	}

	protected PeriodItemSet2(I[] entries, Converter<I, Integer> converter) {
		super(entries);
		this.converter = converter;
	}
	
	protected boolean isCoincide(I item, I other) {
		// Uses other.id.equals, so a null id on other throws.
		if (other.id.equals(item.id) && other.timeFrom == item.timeFrom && other.timeTo == item.timeTo)
			return true;
		return false;
	}
	
	public boolean contains(Date date, Set<Integer> ids) {
		return super.contains(converter, date, ids);
	}

	protected boolean contains(long dateMillis, Set<Integer> ids) {
		return super.contains(converter, dateMillis, ids);
	}

	protected boolean containsAll(Date date, Set<Integer> ids) {
		return super.containsAll(converter, date, ids);
	}

	protected boolean containsAll(long dateMillis, Set<Integer> ids) {
		return super.containsAll(converter, dateMillis, ids);
	}

	protected Set<Integer> ids(Date fromTime, Date toTime) {
		return super.ids(converter, fromTime, toTime);
	}

	protected Set<Integer> ids(long fromTimeMillis, long toTimeMillis) {
		return super.ids(converter, fromTimeMillis, toTimeMillis);
	}

	protected Set<Integer> ids(long dateMillis) {
		return super.ids(converter, dateMillis);
	}

	protected Map<Integer, I> map(long fromTimeMillis, long toTimeMillis) {
		return super.map(converter, fromTimeMillis, toTimeMillis);
	}

}
