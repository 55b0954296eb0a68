/*
 * Holds an in-memory copy of contract address parameters and houses, so that contracts and houses
 * can be found by address without querying the database. getCache builds the single shared
 * instance from two table reads and keeps it only if both succeed; dropCache discards it so the
 * next getCache rebuilds it. Contract rows are grouped by house id, then by parameter id, and
 * houses are grouped by street id. findContract and findHouse scan those groups and treat unset
 * criteria as wildcards.
 */
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class AddressParamCache
{
	private static final Logger log = Logger.getLogger(AddressParamCache.class);

	private static final Object mutex = new Object();
	/**
	 * Written under mutex in getCache, read outside the lock and cleared without it by dropCache;
	 * volatile makes those writes visible to other threads.
	 */
	private static volatile AddressParamCache cache;

	/**
	 * True only when both queries have finished; getCache stores no instance unless it is set.
	 */
	private boolean loaded;

	public static AddressParamCache getCache(Connection con)
	{
		// The lock makes concurrent first callers build the cache only once; con is used only when
		// a build actually happens.
		synchronized (mutex)
		{
			if (cache == null)
			{
				AddressParamCache built = new AddressParamCache(con);
				if (!built.loaded)
				{
					return built;
				}
				cache = built;
			}
		}

		return cache;
	}

    public static final void dropCache()
    {
    	// Callers already holding the old instance keep using it until they call getCache again.
    	cache = null;
    }

	// Данные для поиска договора по адресу из д-ра договора
	// HID
	private Map<Integer, Map<Integer, List<Map<String, Object>>>> addressMap = new HashMap();

	// Данные для поиска адреса дома
	// streetId
	private Map<Integer, List<Map<String, Object>>> houseMap = new HashMap();

	private AddressParamCache(Connection con)
	{
		int paramCount = 0;
		int houseCount = 0;

		long time = System.currentTimeMillis();

		try
		{
			String query =
				"SELECT cid, pid, hid, flat, room, pod, floor " +
				"FROM contract_parameter_type_2";

			PreparedStatement ps = con.prepareStatement(query);

			ResultSet rs = ps.executeQuery();

			while (rs.next())
			{
				// Each contract address parameter row becomes one item under its house id and
				// parameter id.
				addItem(rs.getInt(1), rs.getInt(2), rs.getInt(3),
						rs.getString(4), rs.getString(5),
						rs.getInt(6), rs.getInt(7));
				paramCount++;
			}

			rs.close();

			ps.close();

			query =
				"SELECT id, streetid, areaid, quarterid, house, frac " +
				"FROM address_house";

			ps = con.prepareStatement(query);

			rs = ps.executeQuery();

			while (rs.next())
			{
				addHouseItem(rs.getInt(1), rs.getInt(2),
						rs.getInt(3), rs.getInt(4), rs.getInt(5),
						rs.getString(6));
				houseCount++;
			}

			rs.close();

			ps.close();

			// Reached only after both result sets have been read; an exception in either query
			// skips it.
			loaded = true;
		}
		catch (Exception e)
		{
			// On a database error the cache keeps whatever rows were loaded before it, possibly
			// none, and is returned to this caller but not stored, so the next call reloads it.
			log.error(e.getMessage(), e);
		}

		if(log.isDebugEnabled())
           log.debug("Rebuild AddressParamCache on "+(System.currentTimeMillis()-time)+" ms. "
           		+" ( "+paramCount+"/"+houseCount+" record )");
	}

	/**
	 * Items hold room only when it is non-empty, and pod and floor only when they are positive, so
	 * a missing key means "not set" to findContract; flat is stored even when null.
	 */
	private void addItem(int cid, int pid, int hid,
			String flat, String room, int pod, int floor)
	{
		Map<Integer, List<Map<String, Object>>> params =
			addressMap.get(hid);

		if (params == null)
		{
			params = new HashMap<Integer, List<Map<String, Object>>>(5, 0.9f);
			addressMap.put(hid, params);
		}

		List<Map<String, Object>> items = params.get(pid);

		if (items == null)
		{
			items = new ArrayList<Map<String, Object>>();
			params.put(pid, items);
		}

		Map<String, Object> itemMap = new HashMap<String, Object>(5);

		itemMap.put("flat", flat);

		if (room != null && room.length() > 0)
		{
			itemMap.put("room", room);
		}

		if (pod > 0)
		{
			itemMap.put("pod", pod);
		}

		if (floor > 0)
		{
			itemMap.put("floor", floor);
		}

		itemMap.put("cid", cid);

		items.add(itemMap);
	}

	/**
	 * frac is stored only when non-null, and areaId and quarterId only when positive; house and id
	 * are always stored.
	 */
	private void addHouseItem(int id, int streetId, int areaId,
			int quarterId, int house, String frac)
	{
		List<Map<String, Object>> houses = houseMap.get(streetId);

		if (houses == null)
		{
			houses = new ArrayList<Map<String, Object>>();
			houseMap.put(streetId, houses);
		}

		Map<String, Object> itemMap = new HashMap<String, Object>(5);

		itemMap.put("house", house);

		if (frac != null)
		{
			itemMap.put("frac", frac);
		}

		if (areaId > 0)
		{
			itemMap.put("areaId", areaId);
		}

		if (quarterId > 0)
		{
			itemMap.put("quarterId", quarterId);
		}

		itemMap.put("id", id);

		houses.add(itemMap);
	}

	/**
	 * Only the groups of the given hid whose parameter ids are in parameters are searched, and an
	 * unknown hid gives an empty set. Results form a set, so a contract found through several
	 * items appears once.
	 */
	public Set<Integer> findContract(int hid,
			String flat, String room, int pod, int floor,
			Set<Integer> parameters)
	{
		long time = System.currentTimeMillis();

		Set<Integer> result = new HashSet<Integer>();

		Map<Integer, List<Map<String, Object>>> params =
			addressMap.get(hid);

		if (params != null)
		{
			Integer itemPod;
			Integer itemFloor;

			for (Map.Entry<Integer, List<Map<String, Object>>> entry :
				params.entrySet())
			{
				if (parameters.contains(entry.getKey()))
				{
					for (Map<String, Object> itemMap : entry.getValue())
					{
						itemPod = (Integer) itemMap.get("pod");
						itemFloor = (Integer) itemMap.get("floor");

						boolean flag = true;
						// A null flat or room matches anything; otherwise the item must hold an
						// equal string, so an item stored without a room never matches a given
						// room.
						flag &= flat == null ? true :
							flat.equals(itemMap.get("flat"));

						flag &= room == null ? true :
							room.equals(itemMap.get("room"));

						// A pod or floor below 1 matches anything, and an item without pod or
						// floor matches any value; e.g. a search for pod 2 matches both an item
						// with pod 2 and an item with no pod.
						flag &= pod < 1 ? true :
							itemPod == null || itemPod.intValue() == pod;

						flag &= floor < 1 ? true :
							itemFloor == null || itemFloor.intValue() == floor;

						if (flag)
						{
							result.add((Integer) itemMap.get("cid"));
						}
					}
				}
			}
		}

		if(log.isDebugEnabled())
          log.debug("FindContract on "+(System.currentTimeMillis()-time)+
        		          " ms. ("+result.size()+" record )");

		return result;
	}

	/**
	 * Scans only the houses of streetId; an unknown street gives an empty set of house ids.
	 */
	public Set<Integer> findHouse(int streetId, int areaId,
			int quarterId, int house, String frac)
	{
		long time = System.currentTimeMillis();

		Set<Integer> result = new HashSet<Integer>();

		List<Map<String, Object>> houses = houseMap.get(streetId);

		if (houses != null)
		{
			Integer itemHouse;
			Integer itemAreaId;
			Integer itemQuarterId;

			for (Map<String, Object> itemMap : houses)
			{
				itemHouse = (Integer) itemMap.get("house");
				itemAreaId = (Integer) itemMap.get("areaId");
				itemQuarterId = (Integer) itemMap.get("quarterId");

				boolean flag = true;

				// A given frac needs an item with an equal frac, so houses without a frac fail. A
				// house, areaId or quarterId below 1 matches anything, and items lacking areaId or
				// quarterId match any value.
				flag &= frac == null ? true :
					frac.equals(itemMap.get("frac"));

				flag &= house < 1 ? true :
					itemHouse == null || itemHouse.intValue() == house;

				flag &= areaId < 1 ? true :
					itemAreaId == null || itemAreaId.intValue() == areaId;

				flag &= quarterId < 1 ? true :
					itemQuarterId == null || itemQuarterId.intValue() == quarterId;

				if (flag)
				{
					result.add((Integer) itemMap.get("id"));
				}
			}
		}

		if(log.isDebugEnabled())
           log.debug("FindHouse on "+(System.currentTimeMillis()-time)+
        		     " ms. ("+result.size()+" record )");

		return result;
	}
}
