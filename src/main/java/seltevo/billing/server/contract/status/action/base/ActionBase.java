/*
 * Base class for contract status actions, sharing a balance dump table name and one static
 * calendar.
 */
package seltevo.billing.server.contract.status.action.base;

import java.util.Calendar;

public abstract class ActionBase extends seltevo.billing.server.contract.action.base.ActionBase
{
	protected static final String BALANCE_DUMP_TABLE = "contract_status_balance_dump";

	protected static Calendar balanceDumpTime;
}
