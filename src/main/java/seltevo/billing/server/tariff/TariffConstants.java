/*
 * Action names that nodes compare against the request's "action" parameter.
 */
package seltevo.billing.server.tariff;

public class TariffConstants
{
	public static final String ACTION_INIT = "init";
	public static final String ACTION_RESET = "reset";

	public static final String ACTION_CALCULATE = "calculate";

}
