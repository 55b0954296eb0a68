/*
 * Changes the validity period of several IP resources at once, given as an ids string that is
 * passed unparsed to IPNResourceManager. Every selected range is checked first. The first range
 * whose uses fall outside date1..date2 aborts the request with a message naming its addresses, so
 * no update is made when any range fails.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.common.IPUtils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.ip.IPResourceRange;
import seltevo.billing.server.ipn.bean.IPNResourceManager;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.Utils;

public class ActionIPResourcePeriodChange extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		String ids = getParameter("ids");
		Calendar date1 = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
		Calendar date2 = TimeUtils.convertDateToCalendar(getDateParameter("date2"));

		// date1 and date2 are not checked here; they go unchanged to both the range check and the
		// update.
		if(mid <= 0 || Utils.isBlankString(ids))
			throw new BGIllegalArgumentException();

		IPNResourceManager resourceManager = new IPNResourceManager(con, mid);

		List<IPResourceRange> resourceList = resourceManager.getResourceListByIds(ids);
		for(IPResourceRange res : resourceList)
		{
			if(resourceManager.checkResourceOutRange(res.getId(), date1, date2))
				throw new BGMessageException("Использования ресурса "
					+ IPUtils.convertLongIpToString(res.getIp1()) + "-" + IPUtils.convertLongIpToString(res.getIp2())
					+ " выходят за его период!");
		}

		// Reached only when no range failed the check.
		resourceManager.updateResourcePeriod(ids, date1, date2);
	}
}
