package seltevo.billing.server.tariff.voice.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Географический код (таблица [prefix]geographic_code_[mid]) как узел дерева кодов: дочерние коды
 * начинаются с кода родителя.
 */
public class GeographicCode
{
	/** код (префикс номера) */
	private String code;
	/** id направления */
	private int destId;
	/** название направления */
	private String dest;
	/** начальный уровень */
	private int startLevel;
	/** конечный уровень */
	private int endLevel;
	/** id зоны в выбранной карте зон, 0 - не задана */
	private int zoneId;
	/** название зоны */
	private String zone;
	/** дочерние коды, null - нет */
	private List<GeographicCode> subList;

	public String getCode()
	{
		return code;
	}

	public void setCode( String code )
	{
		this.code = code;
	}

	public int getDestId()
	{
		return destId;
	}

	public void setDestId( int destId )
	{
		this.destId = destId;
	}

	public String getDest()
	{
		return dest;
	}

	public void setDest( String dest )
	{
		this.dest = dest;
	}

	public int getStartLevel()
	{
		return startLevel;
	}

	public void setStartLevel( int startLevel )
	{
		this.startLevel = startLevel;
	}

	public int getEndLevel()
	{
		return endLevel;
	}

	public void setEndLevel( int endLevel )
	{
		this.endLevel = endLevel;
	}

	public int getZoneId()
	{
		return zoneId;
	}

	public void setZoneId( int zoneId )
	{
		this.zoneId = zoneId;
	}

	public String getZone()
	{
		return zone;
	}

	public void setZone( String zone )
	{
		this.zone = zone;
	}

	/**
	 * Дочерние коды; null, если их нет.
	 */
	public List<GeographicCode> getSubList()
	{
		return subList;
	}

	public void addSubCode( GeographicCode code )
	{
		// The list is created on first use. addSubCode does not check that the child's code starts
		// with this code, or that it is not already present.
		if( subList == null )
			subList = new ArrayList<GeographicCode>();
		subList.add( code );
	}

	@Override
	public String toString()
	{
		// Shows only the code, so nodes with the same code print alike.
		return code;
	}
}
