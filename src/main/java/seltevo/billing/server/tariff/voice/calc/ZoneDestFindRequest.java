package seltevo.billing.server.tariff.voice.calc;

/**
 * Запрос на определение направления и зоны номера: входные данные (номер, карта зон), состояние
 * поиска и результат. Поля открыты, так как запрос заполняется и читается в горячем пути
 * тарификации.
 */
public class ZoneDestFindRequest
{
	/** номер, для которого ищется направление и зона */
	public String number;
	/** длина номера, заполняется {@link ZoneDestFinder#find(ZoneDestFindRequest)} */
	public int numberLength;
	/** id карты зон */
	public int mapId;

	/** позиция в номере, с которой идёт поиск */
	public int currentPosition;
	/** что устанавливает поиск: {@link #SET_DEST} - направление, {@link #SET_ZONE} - зону */
	public int whatSet;

	/** найденное направление, 0 - не найдено */
	public int destId;
	/** найденная зона, 0 - не найдена */
	public int zoneId;

	/**
	 * FindItem treats any whatSet other than SET_ZONE as SET_DEST.
	 */
	public static final int SET_DEST = 1;
	public static final int SET_ZONE = 2;
}
