/*
 * Checks that a list of dated objects still keeps its dependency and incompatibility rules when
 * objects are added, removed or closed. A TieResolver maps each object T to a Tied title, which
 * carries an id, the ids it depends on and the ids it must not overlap. A Ranger gives each
 * object's start and end dates, and a null date leaves that side open. The check methods build the
 * resulting list and test each affected object through haveDepends, which merges dependency
 * periods, or through filterJoins, which finds overlaps. They collect every failure per title and
 * throw one TieUnresolvedException; the field argument is a Calendar field passed to every date
 * comparison.
 */
package ru.seltevo.common.model;

import seltevo.billing.common.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.common.RangeUtils;
import ru.seltevo.common.util.Ranger;

/**
 * A title with its own id and the sets of ids it depends on and conflicts with, read by Utils
 * during every check.
 */
public interface Tied {

	/**
	 * @param <T> тип объекта
	 * @param <TT> тип первичного тайтла объекта
	 */
	public interface TieResolver<T, TT> {
		/** получение тайтла по объекту, с которым он связан */
		public TT resolve(T t);
		/** получение id по объекту, к которому этот id относится */
		public int resolveId(T t);
		/** получение тайтла по id */
		public TT resolve(Integer id);
	}

	/**
	 * @param <T> тип объекта
	 * @param <TT> тип первичного тайтла объекта
	 */
	public static class Utils<T, TT extends Tied> {

		/**
		 * Turns objects into titles and ids, and turns unmet ids back into the values stored in
		 * the exception.
		 */
		final private TieResolver<T, TT> resolver;
		/**
		 * Gives each object's start and end dates; every comparison here treats a null date as an
		 * open side.
		 */
		final private Ranger<T, Date> ranger;

		public Utils(TieResolver<T, TT> resolver, Ranger<T, Date> ranger) {
			super();
			this.resolver = resolver;
			this.ranger = ranger;
		}

		/**
		 * проверка на связанность
		 * 
		 * @param currentList список с проверяемым элементом
		 * @param add добавляемый элемент
		 * @throws TieUnresolvedException
		 */
		public void checkAdd(List<T> currentList, T add,
				final int field)
				throws TieUnresolvedException {
			// A one-element set makes this exactly the bulk check.
			checkAdd(currentList, Collections.singleton(add), field);
		}

		/**
		 * проверка на связанность
		 * 
		 * @param currentList список с проверяемым элементом
		 * @param add добавляемые элементы
		 * @throws TieUnresolvedException
		 */
		public void checkAdd(List<T> currentList, Iterable<T> add,
				final int field) 
				throws TieUnresolvedException {
			// Both maps are keyed by the failing title and collect the resolved titles it lacks or
			// clashes with; when several objects share one title, they share one set.
			Map<TT, Set<Object>> dependsUnresolved = new HashMap<TT, Set<Object>>();
			Map<TT, Set<Object>> incompatibleUnresolved = new HashMap<TT, Set<Object>>();
			// Dependencies of an added object may be met by other added objects, so they are
			// searched among current and added objects together.
			List<T> all = new ArrayList<T>(currentList);
			for(T tied : add) {
				all.add(tied);
			}
			for(T tied0: add) {
				TT tied = resolver.resolve(tied0);
				// When the dependency check fails, every depended-on id of the title is reported,
				// not only the ones that are missing.
				if(tied.getDepends().size() > 0 && (!haveDepends(resolver, ranger, all, tied0, tied, field))) {
					Set<Object> set = dependsUnresolved.get(tied);
					if(set == null)
						dependsUnresolved.put(tied, set = new HashSet<Object>());
					for(Integer id: tied.getDepends())
						set.add(resolver.resolve(id));
				}
				if(tied.getIncompatible().size() > 0) {
					Date date1 = ranger.getMinValue(tied0);
					Date date2 = ranger.getMaxValue(tied0);
					// Ids of the objects overlapping the added one, excluding that same instance;
					// for example, incompatible {5, 7} with overlapping ids {7, 9} leaves only 7
					// to report.
					Set<Integer> overlappingIds = ids(filterJoins(all, date1, date2, tied0, field));
					List<Integer> incompatible = new ArrayList<Integer>(tied.getIncompatible());
					incompatible.retainAll(overlappingIds);
					if(incompatible.size() > 0) {
						Set<Object> set = incompatibleUnresolved.get(tied);
						if(set == null)
							incompatibleUnresolved.put(tied, set = new HashSet<Object>());
						for(Integer id: incompatible)
							set.add(resolver.resolve(id));
					}
				}
			}
			// The reverse direction: a current object whose own incompatible set names an added
			// object that overlaps it; current objects that resolve to null are skipped.
			for(T tied0: currentList) {
				TT tied = resolver.resolve(tied0);
				if(tied != null && tied.getIncompatible().size() > 0) {
					Date date1 = ranger.getMinValue(tied0);
					Date date2 = ranger.getMaxValue(tied0);
					Set<Integer> overlappingIds = ids(filterJoins(add, date1, date2, tied0, field));
					List<Integer> incompatible = new ArrayList<Integer>(tied.getIncompatible());
					incompatible.retainAll(overlappingIds);
					if(incompatible.size() > 0) {
						Set<Object> set = incompatibleUnresolved.get(tied);
						if(set == null)
							incompatibleUnresolved.put(tied, set = new HashSet<Object>());
						for(Integer id: incompatible)
							set.add(resolver.resolve(id));
					}
				}
			}
			// All failures are gathered before the throw, so the caller sees every conflict at
			// once; a normal return means none was found.
			if(dependsUnresolved.size() > 0 || incompatibleUnresolved.size() > 0) {
				throw new TieUnresolvedException(dependsUnresolved, incompatibleUnresolved);
			}
		}
		
		/**
		 * проверка на связанность при удалении одного объекта
		 * 
		 * @param currentList список с проверяемым удаляемым элементом
		 * @param remove удаляемый элемент
		 * @throws TieUnresolvedException, если при удалении у зависимых нарушаются зависимости
		 */
		public void checkRemove(List<T> currentList, T remove, int field) throws TieUnresolvedException {
			checkRemove(currentList, Collections.singleton(remove), field);
		}

		/**
		 * проверка на связанность при удалении нескольких объектов
		 * 
		 * @param currentList список с проверяемыми удаляемыми элементами
		 * @param remove удаляемые элементы
		 * @throws TieUnresolvedException, если при удалении у зависимых нарушаются зависимости
		 */
		public void checkRemove(List<T> currentList, Iterable<T> remove,
				int field) throws TieUnresolvedException {
			Map<TT, Set<Object>> dependsUnresolved = new HashMap<TT, Set<Object>>();
			// List.remove drops only the first equal element, so a duplicate of a removed object
			// stays in the list and can still satisfy dependencies.
			List<T> all = new ArrayList<T>(currentList);
			for(T tied0: remove) {
				all.remove(tied0);
			}
			// Only dependencies of the remaining objects are rechecked, and the incompatibility
			// map in the exception is always empty.
			for(T tied0: all) {
				TT tied = resolver.resolve(tied0);
				if(tied != null && tied.getDepends().size() > 0 && (!haveDepends(resolver, ranger, all, tied0, tied, field))) {
					Set<Object> set = dependsUnresolved.get(tied);
					if(set == null)
						dependsUnresolved.put(tied, set = new HashSet<Object>());
					for(Integer id: tied.getDepends())
						set.add(resolver.resolve(id));
				}
			}
			if(dependsUnresolved.size() > 0) {
				throw new TieUnresolvedException(dependsUnresolved, Collections.<TT, Set<Object>>emptyMap());
			}
		}
		
		/**
		 * проверка на зависимости для закрываемого объекта
		 * 
		 * @param currentList список с проверяемыми объектами
		 * @param close закрываемый объект
		 * @param date дата закрываемуого объекта
		 * @param field
		 * @throws TieUnresolvedException если при закрытии у зависимых нарушаются зависимости
		 */
		public void checkClose(List<T> currentList, T close, Date date,
				int field) throws TieUnresolvedException {
			checkClose(currentList, Collections.singleton(close), date, field);
		}

		/**
		 * проверка на зависимости для закрываемых объектов
		 * 
		 * @param currentList список с проверяемыми объектами
		 * @param close закрываемые объекты
		 * @param date дата закрываемуого объекта
		 * @param field
		 * @throws TieUnresolvedException если при закрытии у зависимых нарушаются зависимости
		 */
		public void checkClose(List<T> currentList, Iterable<T> close,
				Date date, int field) throws TieUnresolvedException {
			Map<TT, Set<Object>> dependsUnresolved = new HashMap<TT, Set<Object>>();
			// Each closed object that was in currentList is moved to the end, and any that was not
			// is appended, so every closed object is present for the dependency check.
			List<T> all = new ArrayList<T>(currentList);
			for(T tied0 : close) {
				all.remove(tied0);
			}
			for(T tied0 : close) {
				all.add(tied0);
			}
			// Every object, closed or not, is rechecked, so dependents that lose coverage are
			// reported too.
			for(T tied0: all) {
				TT tied = resolver.resolve(tied0);
				if(tied != null && tied.getDepends().size() > 0 && (!haveDepends(resolver, ranger, all, tied0, tied, field))) {
					Set<Object> set = dependsUnresolved.get(tied);
					if(set == null)
						dependsUnresolved.put(tied, set = new HashSet<Object>());
					for(Integer id: tied.getDepends())
						set.add(resolver.resolve(id));
				}
			}
			if(dependsUnresolved.size() > 0) {
				throw new TieUnresolvedException(dependsUnresolved, Collections.<TT, Set<Object>>emptyMap());
			}
		}

		/**
		 * Duplicate ids collapse, so the result says which ids occur, not how often.
		 */
		private Set<Integer> ids(List<T> items) {
			Set<Integer> result = new HashSet<Integer>();
			for(T item : items) {
				result.add(resolver.resolveId(item));
			}
			return result;
		}

		/**
		 * Keeps the items whose range overlaps [date1, date2] as TimeUtils.compare judges at
		 * field; a null bound on either side never excludes an item.
		 */
		private List<T> filterJoins(
				Iterable<T> items, Date date1,
				Date date2, T without, int field) {
			List<T> result = new ArrayList<T>();
			Calendar p1 = new GregorianCalendar();
			Calendar p2 = new GregorianCalendar();
			
			Calendar cdate1 = null;
			if(date1 != null) {
				cdate1 = new GregorianCalendar();
				cdate1.setTime(date1);
			}
			Calendar cdate2 = null;
			if(date2 != null) {
				cdate2 = new GregorianCalendar();
				cdate2.setTime(date2);
			}
			for(T item : items) {
				// Compared by identity, so only that very instance is skipped.
				if(without == item)
					continue;
				Date itemDate1 = ranger.getMinValue(item);
				Date itemDate2 = ranger.getMaxValue(item);
				if(date1 != null && itemDate2 != null) {
					p2.setTime(itemDate2); 
					// Drops an item that ends before date1 starts.
					if(TimeUtils.compare(cdate1, p2, field) > 0)
						continue;
				}
				if(date2 != null && itemDate1 != null) {
					p1.setTime(itemDate1);
					// Drops an item that starts after date2 ends.
					if(TimeUtils.compare(p1, cdate2, field) > 0)
						continue;
				}
				result.add(item);
			}
			return result;
		}
		
		/**
		 * The single entry point for dependency checks; it applies the AND rule, so each
		 * depended-on id must be satisfied on its own.
		 */
		private static <T, TT extends Tied> boolean haveDepends(
				TieResolver<T, TT> resolver, Ranger<T, Date> ranger, List<T> currentList, T tied0, Tied tied, int field) {
			return haveDependsAND(resolver, ranger, currentList, tied0, tied, field);
		}

		/**
		 * Merges the ranges of the listed objects whose id tied depends on into disjoint spans. It
		 * then returns true when RangeUtils.inRange accepts tied0's range against any single span,
		 * so several adjoining objects can satisfy one dependency together.
		 */
		private static <T, TT extends Tied> boolean haveDependsOR(
				TieResolver<T, TT> resolver, Ranger<T, Date> ranger, List<T> currentList, T tied0, Tied tied, int field) {
			List<Date[]> periods = new ArrayList<Date[]>();

			Calendar cperiod0 = new GregorianCalendar();
			Calendar cperiod1 = new GregorianCalendar();

			Calendar cp0 = new GregorianCalendar();
			Calendar cp1 = new GregorianCalendar();
			final Comparator<Calendar> comparator = new Comparator<Calendar>() {
				@Override
				public int compare(Calendar o1, Calendar o2) {
					return TimeUtils.compare(o1, o2, field);
				}
			};
			for(T t : currentList) {
				if(tied.getDepends().contains(resolver.resolve(t).getId())) {
					Date[] period = new Date[] {
							ranger.getMinValue(t),
							ranger.getMaxValue(t)};
					// Repeats the merge with the enlarged period, because joining two spans can
					// make the result touch another span already in the list.
					while(period != null) {
						// найти пересекающийся или смежный период
						Date[] joined = null;
						for (Iterator<Date[]> iter = periods.iterator(); iter.hasNext();) {
							Date[] p = iter.next();
							// Skips p when p starts more than one field unit after period ends.
							// For example, with days, p starting on day 11 minus one gives day 10,
							// which is not after a period ending on day 10, so the two are joined.
							if(p[0] != null && period[1] != null) {
								cp0.setTime(p[0]);
								cp0.add(field, -1);
								cperiod1.setTime(period[1]);
								if(TimeUtils.compare(cp0, cperiod1, field) > 0)
									continue;
							}
							// The mirror test: skips p when period starts more than one field unit
							// after p ends.
							if(p[1] != null && period[0] != null) {
								cperiod0.setTime(period[0]);
								cperiod0.add(field, -1);
								cp1.setTime(p[1]);
								if(TimeUtils.compare(cperiod0, cp1, field) > 0)
									continue;
							}
							// склеивание периодов
							p[0] = (p[0] != null && period[0] != null ? (p[0].before(period[0]) ? p[0] : period[0]) : null);
							p[1] = (p[1] != null && period[1] != null ? (p[1].before(period[1]) ? period[1] : p[1]) : null);
							iter.remove();
							joined = p;
							break;
						}
						if(joined == null) {
							periods.add(period);
							period = null;
						} else {
							period = joined;
						}
					}
				}
			}
			// The calendars are reused here; a null bound of tied0 becomes a null Calendar, which
			// inRange receives as an open side.
			Date period0 = ranger.getMinValue(tied0);
			Date period1 = ranger.getMaxValue(tied0);
			if(period0 != null) {
				cperiod0.setTime(period0);
			} else {
				cperiod0 = null;
			}
			if(period1 != null) {
				cperiod1.setTime(period1);
			} else {
				cperiod1 = null;
			}

			for(Date[] p : periods) {
				Calendar range0 = null;
				if(p[0] != null) {
					// cp0 and cp1 are reused for each span, and inRange is called before the next
					// pass overwrites them.
					range0 = cp0;
					range0.setTime(p[0]);
				}
				Calendar range1 = null;
				if(p[1] != null) {
					range1 = cp1;
					range1.setTime(p[1]);
				}
				if(RangeUtils.inRange(comparator, cperiod0, cperiod1, range0, range1)) {
					return true;
				}
			}
			return false;
		}

		private static <T, TT extends Tied> boolean haveDependsAND(
				TieResolver<T, TT> resolver, Ranger<T, Date> ranger, List<T> currentList, T tied0, Tied tied, int field) {
			// Groups the list by id, keeping only the ids that tied depends on.
			Map<Integer, List<T>> map = new HashMap<Integer, List<T>>();
			for(T t : currentList) {
				Integer id = resolver.resolveId(t);
				if(tied.getDepends().contains(id)) {
					List<T> list = map.get(id);
					if(list == null) {
						map.put(id, list = new ArrayList<T>());
					}
					list.add(t);
				}
			}
			// Fewer groups than declared dependencies means some id has no object at all; for
			// example, depends {3, 4} with only id 3 present fails here.
			if(map.size() < tied.getDepends().size())
				return false;
			// Each dependency id must satisfy the range alone, because spans of different ids are
			// never merged together.
			for(List<T> lt : map.values()) {
				if(!haveDependsOR(resolver, ranger, lt, tied0, tied, field))
					return false;
			}
			return true;
		}

		
	}

	/**
	 * Holds the failing titles mapped to the resolved titles they lack or clash with; the remove
	 * and close checks pass an empty second map.
	 */
	class TieUnresolvedException extends Exception {

		final private Map<? extends Tied, Set<Object>> dependsUnresolved;
		final private Map<? extends Tied, Set<Object>> incompatibleUnresolved;

		public TieUnresolvedException(
				Map<? extends Tied, Set<Object>> dependsUnresolved,
				Map<? extends Tied, Set<Object>> incompatibleUnresolved) {
			super();
			this.dependsUnresolved = dependsUnresolved;
			this.incompatibleUnresolved = incompatibleUnresolved;
		}

		public Map<? extends Tied, Set<Object>> getDependsUnresolved() {
			return dependsUnresolved;
		}

		public Map<? extends Tied, Set<Object>> getIncompatibleUnresolved() {
			return incompatibleUnresolved;
		}

	}

	/**
	 * Matched against the depends and incompatible sets of other titles.
	 */
	public int getId();

	/**
	 * Ids that must each be present and satisfy this object's range; an empty set skips the check.
	 */
	public Set<Integer> getDepends();

	/**
	 * Ids of objects that must not overlap this one in time; an empty set skips the check.
	 */
	public Set<Integer> getIncompatible();

}
