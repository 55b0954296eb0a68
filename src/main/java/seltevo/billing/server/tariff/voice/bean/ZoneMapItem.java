package seltevo.billing.server.tariff.voice.bean;

/**
 * Привязка кода к зоне в карте зон (таблица [prefix]zone_map_item_[mid]), с уровнями для кода.
 */
public class ZoneMapItem
{
	/** id карты зон */
	private int mapId;
	/** географический код */
	private String gCode;
	/** id зоны, 0 - не задана */
	private int zoneId;
	/** начальный уровень, 0 - не задан */
	private int levelStart;
	/** конечный уровень, 0 - не задан */
	private int levelEnd;

	public int getMapId()
	{
		return mapId;
	}

	public void setMapId( int mapId )
	{
		this.mapId = mapId;
	}

	/**
	 * ZoneFinder uses only codes made entirely of digits. It skips a code with any other
	 * character.
	 */
	public String getGCode()
	{
		return gCode;
	}

	public void setGCode( String gCode )
	{
		this.gCode = gCode;
	}

	public int getZoneId()
	{
		return zoneId;
	}

	public void setZoneId( int zoneId )
	{
		this.zoneId = zoneId;
	}

	/**
	 * ZoneFinder reads only the code and the zone id. The levels are not used there.
	 */
	public int getLevelStart()
	{
		return levelStart;
	}

	public void setLevelStart( int levelStart )
	{
		this.levelStart = levelStart;
	}

	public int getLevelEnd()
	{
		return levelEnd;
	}

	public void setLevelEnd( int levelEnd )
	{
		this.levelEnd = levelEnd;
	}
}
