package seltevo.billing.server.tariff.voice.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Зона вызова (таблица [prefix]tariff_zone_[mid]).
 */
public class Zone
	extends IdTitle
{
}
