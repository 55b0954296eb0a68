/*
 * Holds the tariff trees that apply to one module over date ranges, and answers which of them
 * apply on a date or to an emid/eid pair. addTariffTree loads each tree through getModuleTree,
 * which reuses the shared TariffTreesCache when caching is on and stores newly loaded trees there.
 * Entries keep insertion order, and single-tree lookups return the first match. TariffSetEntry
 * pairs a tree with a from/to range where a null end is open. It also computes what share of a
 * billing period the entry covers, optionally excluding suspension days.
 */
package seltevo.billing.server.tariff;

import seltevo.billing.common.TimeUtils;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.seltevo.common.model.Period;

public final class TariffTreeSet
{
	private final String _module;
	private final int _mid;
	private TariffTreeBuilder _ttb;
	private List<TariffSetEntry> _tariffEntriesList = new ArrayList<TariffSetEntry>();

	/**
	 * Decides whether trees are shared through TariffTreesCache or loaded fresh each time.
	 */
	private boolean _useCache = false;

	public TariffTreeSet(String module, int mid, TariffTreeBuilder ttb, int cid, boolean useCache)
	{
		_useCache = useCache;

		_ttb = ttb;

		_mid = mid;
		_module = module;
	}

	private TariffModuleTree getModuleTree(int treeID, int mid, String module)
	{
		TariffModuleTree result = null;

		if(treeID >= 0 && mid >= 0)
		{
			if(_useCache)
				result = TariffTreesCache.getCache().getTreeFromCache(_ttb, treeID, mid);

			if(result == null)
			{
				result = new TariffModuleTree(module, treeID, mid);
				// A failed load yields null, so addTariffTree adds no entry; only successfully
				// loaded trees are cached.
				if(!result.load(_ttb))
				{
					result = null;
				}
				else
				{
					if(_useCache)
						TariffTreesCache.getCache().putTreeToCache(result);
				}
			}
		}
		else
		{
			System.err.println("TariffTreeSet:getModuleTree treeID or mid incorrect!");
		}

		return result;
	}

	public void addTariffTree(int treeId, int emid, int eid, Date dateFrom, Date dateTo)
	{
		// A treeId of zero or below adds nothing.
		if(treeId > 0)
		{
			TariffModuleTree moduleTree = getModuleTree(treeId, _mid, _module);
			if(moduleTree != null)
			{
				TariffSetEntry entry = new TariffSetEntry(dateFrom, dateTo, moduleTree, emid, eid);
				_tariffEntriesList.add(entry);
			}
		}
	}

	public TariffModuleTree getTree(Date date)
	{
		TariffModuleTree result = null;

		for(TariffSetEntry tse : _tariffEntriesList)
		{
			// The first entry actual on the date wins; later overlapping entries are never
			// returned here.
			result = tse.getTreeForDate(date);

			if(result != null)
			{
				break;
			}
		}

		return result;
	}

	/**
	 * @deprecated
	 */
	public TariffModuleTree getTree(Calendar date)
	{
		return getTree(date.getTime());
	}
	
	public TariffSetEntry getTreeEntry(Calendar date)
	{
		TariffSetEntry result = null;

		for(TariffSetEntry tse : _tariffEntriesList)
		{
			if(tse.isActualOnDate(date))
			{
				result = tse;
				break;
			}
		}

		return result;
	}

	public List<TariffModuleTree> getTreeList()
	{
		List<TariffModuleTree> result = new ArrayList<TariffModuleTree>();

		for(TariffSetEntry tse : _tariffEntriesList)
		{
			result.add(tse.getTree());
		}

		return result;
	}

	public List<TariffModuleTree> getTreeList(Date date)
	{
		List<TariffModuleTree> result = new ArrayList<TariffModuleTree>();

		for(TariffSetEntry tse : _tariffEntriesList)
		{
			TariffModuleTree tree = tse.getTreeForDate(date);

			if(tree != null)
				result.add(tree);
		}

		return result;
	}
	/**
	 * @deprecated
	 */
	public List<TariffModuleTree> getTreeList(Calendar date)
	{
		// A null date returns every tree regardless of its date range.
		return date != null ? getTreeList(date.getTime()) : getTreeList();
	}

	public List<TariffSetEntry> getTreeEntryList(Calendar date)
	{
		List<TariffSetEntry> result = new ArrayList<TariffSetEntry>();

		for(TariffSetEntry tse : _tariffEntriesList)
		{
			if(tse.isActualOnDate(date))
			{
				result.add(tse);
			}
		}

		return result;
	}

	public List<TariffModuleTree> getTreeList(int emid, int eid)
	{
		List<TariffModuleTree> result = new ArrayList<TariffModuleTree>();

		for(TariffSetEntry tse : _tariffEntriesList)
		{
			// An entry's emid or eid of 0 acts as a wildcard; for example, an entry with emid 0
			// and eid 7 matches any emid together with eid 7.
			if((tse.getEmid() == 0 || tse.getEmid() == emid) && (tse.getEid() == 0 || tse.getEid() == eid))
				result.add(tse.getTree());
		}

		return result;
	}

	public List<TariffSetEntry> getEntries()
	{
		// Returns the internal list itself, so callers' changes alter this set.
		return _tariffEntriesList;
	}

	public static final class TariffSetEntry
	{
		private Date dateFrom;
		private Date dateTo;
		private final int eid;
		private final int emid;
		private final TariffModuleTree tree;

		public TariffSetEntry(Date from, Date to, TariffModuleTree tree, int emid, int eid)
		{
			this.dateFrom = from;
			this.dateTo = to;
			this.tree = tree;
			this.eid = eid;
			this.emid = emid;
		}

		public Date getDateFrom()
		{
			return dateFrom;
		}

		public Date getDateTo()
		{
			return dateTo;
		}

		public void setDateFrom(Date dateFrom)
		{
			this.dateFrom = dateFrom;
		}

		public void setDateTo(Date dateTo)
		{
			this.dateTo = dateTo;
		}

		public int getEid()
		{
			return eid;
		}

		public int getEmid()
		{
			return emid;
		}

		public TariffModuleTree getTreeForDate(Date date)
		{
			TariffModuleTree result = null;

			if(isActualOnDate(date))
			{
				result = tree;
			}

			return result;
		}
		/**
		 * @deprecated
		 */
		public TariffModuleTree getTreeForDate(Calendar date)
		{
			return getTreeForDate(date.getTime());
		}

		public float getPartOnPeriod(Calendar periodFrom, Calendar periodTo)
		{
			return TimeUtils.getPart(TimeUtils.convertDateToCalendar(dateFrom), TimeUtils.convertDateToCalendar(dateTo), periodFrom, periodTo);
		}

		public float getPartOnPeriod(Calendar periodFrom, Calendar periodTo, List<Period> suspendPeriodList)
		{
			// Clamps the entry range to the period and marks its days in a BitSet offset by the
			// start day of the month. It then clears suspended days and divides the remaining
			// count by the period length. With period days 1..30, an entry from the 11th with an
			// open end, and daysDelta giving the day difference, bits 11..30 give 20/30; a
			// suspension on days 21..25 clears 5 bits, giving 15/30 = 0.5.
			int daysIn;
			Calendar fromDate = TimeUtils.convertDateToCalendar(dateFrom);
			if(fromDate == null || TimeUtils.dateBefore(fromDate, periodFrom))
				fromDate = periodFrom;

			Calendar toDate = TimeUtils.convertDateToCalendar(dateTo);
			if(toDate == null || TimeUtils.dateBefore(periodTo, toDate))
				toDate = periodTo;

			int day1 = fromDate.get(Calendar.DAY_OF_MONTH);
			daysIn = TimeUtils.daysDelta(fromDate, toDate) + 1;
			// An entry that ends before its clamped start covers no days, so the share is 0.
			if(daysIn <= 0)
				return 0;

			BitSet days = new BitSet();
			days.set(day1, daysIn + day1);

			BitSet daysSuspended = new BitSet();
			if(suspendPeriodList != null)
			{
				Calendar from, to;
				Period p;
				for(int i = 0, size = suspendPeriodList.size(); i < size; i++)
				{
					int suspendStart;
					p = suspendPeriodList.get(i);

					from = p.getDateFromCalendar();
					if(from == null || from.compareTo(fromDate) < 0)
					{
						from = fromDate;
					}

					to = p.getDateToCalendar();
					if(to == null || to.compareTo(toDate) > 0)
					{
						to = toDate;
					}

					// A suspension wholly outside the clamped range ends up with to before from,
					// so daysIn <= 0 and it is skipped.
					suspendStart = TimeUtils.daysDelta(fromDate, from);
					daysIn = TimeUtils.daysDelta(from, to) + 1;

					if(daysIn > 0)
					{
						daysSuspended.set(day1 + suspendStart, day1 + suspendStart + daysIn);
					}
				}
			}

			// исключаем дни приостановки
			days.andNot(daysSuspended);

			int daysCount = days.cardinality();

			// The denominator is the whole period length, not the entry's covered span.
			return (float)daysCount / (TimeUtils.daysDelta(periodFrom, periodTo) + 1);
		}

		public boolean isActualOnDate(Date date)
		{
			if(tree != null && date != null)
			{
				// Both bounds are inclusive and a null bound is open; a null tree or date is never
				// actual.
				if((dateFrom == null || TimeUtils.dateBeforeOrEq(dateFrom, date))
					&& (dateTo == null || TimeUtils.dateBeforeOrEq(date, dateTo)))
				{
					return true;
				}
			}

			return false;
		}
		/**
		 * @deprecated
		 */
		public boolean isActualOnDate(Calendar date)
		{
			return isActualOnDate(date.getTime());
		}

		public TariffModuleTree getTree()
		{
			return tree;
		}
	}
}
