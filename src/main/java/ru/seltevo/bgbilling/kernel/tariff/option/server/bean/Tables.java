/*
 * Table names for tariff options, padded with spaces so SQL can be built by plain concatenation
 * between keywords.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.server.bean;

/**
 * Таблицы опций тарифного плана
 */
public class Tables
{
	public static final String TARIFF_OPTION_TABLE_NAME = " tariff_option ";
	public static final String TARIFF_OPTION_ACTIVATE_MODE_TABLE_NAME = " tariff_option_activate_mode ";
	public static final String CONTRACT_TARIFF_OPTION_TABLE_NAME = " contract_tariff_option ";
}
