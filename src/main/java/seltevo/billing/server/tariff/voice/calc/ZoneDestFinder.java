package seltevo.billing.server.tariff.voice.calc;

import seltevo.billing.server.tariff.voice.bean.ZoneMap;
import seltevo.billing.server.tariff.voice.bean.ZoneMapItem;
import seltevo.billing.server.tariff.voice.bean.ZoneMapItemManager;
import seltevo.billing.server.tariff.voice.bean.ZoneMapManager;

import java.sql.Connection;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.server.util.ServerUtils;

public class ZoneDestFinder{

	/**
	 * One finder per module id, shared by all threads.
	 */
	private static Map<Integer, ZoneDestFinder> finderMap = Collections.synchronizedMap(new HashMap<Integer, ZoneDestFinder>());

	public static ZoneDestFinder getZoneFinder(Connection con, int mid){
		// Проверяем есть ли ZoneDestFinder в кэше
		ZoneDestFinder result = finderMap.get(mid);
		// Запрашиваем время модификации для текущего набора зон и направлений (на основании этого времени будем
		// определять, нужно ли обновлять кэш)
		Calendar dbModTime = ServerUtils.getLastModificationTime(con, "zone_map_"+mid);
		// With no modification time known, whatever is cached is returned, which can be null.
		if(dbModTime == null){
			return result;
		}
		// The finder is rebuilt whenever the zone_map modification time differs from the one it
		// was built with.
		if(result == null || !result.getModTime().equals(dbModTime)){
			// Создаем и загружаем ZoneDestFinder
			result = new ZoneDestFinder(con, mid, dbModTime);
			// Two threads can rebuild at once; the last put wins, and both results are usable.
			finderMap.put(mid, result);
		}
		return result;
	}
		
	// Время модификации для текущего набора зон и направлений
	private Calendar modTime;
	
	// Картированные зоны пользователей
	private Map<Integer, ZoneFinder> mapFinders = new HashMap<Integer, ZoneFinder>();
	
	// Направления
	private CodeFinder codeFinder;
	
	private ZoneDestFinder(Connection con, int mid, Calendar modTime){
		this.modTime = modTime;
		// Создаем и загружаем CodeFinder
		codeFinder = new CodeFinder(con, mid);
		// Загружаем ZoneFinder
		load(con, mid);
	}

	private void load(Connection con, int mid){
		// Загружаем ZoneFinder для каждого набора картированных зон
		List<ZoneMap> mapList = new ZoneMapManager(con, mid).getZoneMapList();
		ZoneMapItemManager itemManager = new ZoneMapItemManager(con, mid);
		for(ZoneMap zoneMap : mapList){
			List<ZoneMapItem> itemList = itemManager.getItemList(zoneMap.getId());
			ZoneFinder finder = new ZoneFinder(itemList);
			mapFinders.put(zoneMap.getId(), finder);
		}
	}

	public Calendar getModTime() {
		return modTime;
	}
	
	/**
	 * The code lookup runs first because it fills req.mapId, which picks the zone finder.
	 */
	public void find(ZoneDestFindRequest req){
		// Определяем длину номера
		req.numberLength = req.number.length();

		// Определяем направление вызова (и прайс-лист)
		codeFinder.find(req);
		
		// Определяем зону вызова
		ZoneFinder finder = mapFinders.get(req.mapId);
		// With no zone finder for the map id, no zone is set on the request.
		if(finder != null){
			finder.find(req);
		}
	}
	
}
