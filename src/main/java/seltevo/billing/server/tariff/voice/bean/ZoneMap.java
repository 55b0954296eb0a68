package seltevo.billing.server.tariff.voice.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Карта зон (таблица [prefix]zone_map_[mid]): набор привязок кодов к зонам.
 */
public class ZoneMap
	extends IdTitle
{
}
