/*
 * Process-wide cache of loaded TariffModuleTree objects, found by tree id and mid. getCache lazily
 * creates the single instance on first call. A lookup checks the matching entry with isActual and
 * drops it when stale, then sweeps out every entry that CacheEntry reports as old.
 */
package seltevo.billing.server.tariff;

import java.util.Vector;

public class TariffTreesCache
{
	private static final boolean debug = false;

	private static TariffTreesCache _cache;

	public static TariffTreesCache getCache()
	{
		if(_cache == null)
			_cache = new TariffTreesCache();

		return _cache;
	}

	private Vector<CacheEntry> _cacheEntries = new Vector<CacheEntry>();

	private TariffTreesCache()
	{

	}

	/**
	 * Ищет дерево в кеше; неактуальное дерево удаляется из кеша, как и устаревшие записи.
	 */
	public synchronized TariffModuleTree getTreeFromCache(TariffTreeBuilder ttb, int treeID, int mid)
	{
		TariffModuleTree result = null;

		for(int i = 0; i < _cacheEntries.size(); i++)
		{
			CacheEntry entry = _cacheEntries.get(i);

			if(entry.isCoincide(treeID, mid))
			{
				TariffModuleTree moduleTree = entry.getTariffModuleTree();
				
				// A stale tree is removed and null returned, so the caller loads a fresh tree and
				// puts it back.
				if(moduleTree.isActual(ttb))
				{
					result = moduleTree;
				}
				else
				{
					_cacheEntries.remove(entry);
				}
				// Only the first matching entry is examined.
				break;
			}
		}

		for(int j = 0; j < _cacheEntries.size(); j++)
		{
			CacheEntry entry = _cacheEntries.get(j);
			if(entry.isOld())
			{
				_cacheEntries.remove(entry);
				// Removal shifts later entries left, so the index steps back to avoid skipping the
				// next one.
				j--;
			}
		}

		return result;
	}

	public void putTreeToCache(TariffModuleTree tree)
	{
		// Appends without replacing an existing entry for the same ids; lookups stop at the first
		// match.
		_cacheEntries.add(new CacheEntry(tree));
	}

	public String getCacheStatus()
	{
		return String.valueOf(_cacheEntries.size());
	}

	public void clearCache()
	{
		_cacheEntries.clear();
	}
}
