/*
 * Integer codes shared by billing code: deprecated contract status values, mode values for
 * directory records, and two sub-mode values about balance dependence.
 */
package seltevo.billing.common;

public class KernelConst
{
	@Deprecated
	public static final int CONTRACT_STATUS_ACTIVE = 0;

	@Deprecated
	public static final int CONTRACT_STATUS_IN_DISCONNECT = 1;

	@Deprecated
	public static final int CONTRACT_STATUS_DISCONNECTED = 2;

	@Deprecated
	public static final int CONTRACT_STATUS_CLOSED = 3;

	@Deprecated
	public static final int CONTRACT_STATUS_SUSPENDED = 4;

	@Deprecated
	/** Договор - в подключении */
	public static final int CONTRACT_STATUS_IN_CONNECT = 5;

	// справочник адресов - значения поля mode

	/** Города */
	public static final int DIRECTORY_ADDRESS_CITY_MODE = 5;

	/** Улицы */
	public static final int DIRECTORY_ADDRESS_STREET_MODE = 7;

	/**
	 * Address modes are not sequential in declaration order: city 5, area 6, street 7, quarter 8,
	 * country 20.
	 */
	public static final int DIRECTORY_ADDRESS_AREA_MODE = 6;

	public static final int DIRECTORY_ADDRESS_QUARTER_MODE = 8;

	/** Страны */
	public static final int DIRECTORY_ADDRESS_COUNTRY_MODE = 20;

	public static final int DIRECTORY_CONTRACT_COMMENT_PATTERN_MODE = 17;
	
	/**
	 * The two sub-mode values are 0 and 1.
	 */
	public static final int SUB_MODE_DEPEND_BALANCE = 0;
	public static final int SUB_MODE_INDEPEND_BALANCE = 1;
}
