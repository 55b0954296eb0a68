/*
 * Sets the closing date of a period type through the shared ClosedDateChecker instance, converting
 * the date parameter from a string with TimeUtils.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;

/**
 * Устанавливает дату закрытия периода.
 *
 */
public class ActionSetClosedDate extends ActionBase
{
	public void doAction()
		throws SQLException, BGException, BGException
	{
		String date = getParameter("date");
		// typeId is 1 when absent; a missing date is rejected before anything changes.
		int typeId = getIntParameter("typeId", 1);

		if (date == null) {
			throw new BGIllegalArgumentException();
		}

		ClosedDateChecker.getInstance().setClosePeriodDate(typeId, TimeUtils.convertStringToDate(date));
	}
}
