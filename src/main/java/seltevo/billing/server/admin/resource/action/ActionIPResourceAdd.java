/*
 * Adds a range of IP addresses to a resource category from a given date, once
 * IPNResourceManager.checkResource accepts the range. The range comes either from range1 and
 * range2 or from a net address with a prefix length.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.common.IPUtils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.IPNResourceManager;

import java.sql.SQLException;
import java.util.Calendar;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionIPResourceAdd extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		int categoryId = getIntParameter("category_id", 0);
		Calendar date = TimeUtils.convertDateToCalendar(getDateParameter("date"));

		if(mid <= 0 || categoryId < 0 || date == null)
			throw new BGIllegalArgumentException();

		String fromNumber = getParameter("range1");
		String toNumber = getParameter("range2");
		String net = getParameter("net");
		String mask = getParameter("mask");

		// Here the net parameter selects mask mode, whereas the free-list action keys on mask.
		boolean maskMode = net != null;

		long ip1, ip2;

		if(maskMode)
		{
			long netLong = Utils.parseLong(net, 0);
			if(netLong <= 0)
				throw new BGIllegalArgumentException();
			// An absent mask means prefix 0; the stored range then extends one address beyond
			// hostMin and hostMax on each side.
			IPUtils.Netv4 netv4 = IPUtils.getNet(netLong, (short)Utils.parseInt(mask, 0));
			ip1 = netv4.hostMin - 1;
			ip2 = netv4.hostMax + 1;
		}
		else
		{
			ip1 = Utils.parseLong(fromNumber, 0);
			ip2 = Utils.parseLong(toNumber, 0);
		}

		// Both ends must be positive and in order; a single address (ip1 == ip2) is accepted.
		if(ip1 <= 0 || ip2 <= 0 || ip2 < ip1)
			throw new BGIllegalArgumentException();

		if(ip2 >= ip1)
		{
			IPNResourceManager resourceManager = new IPNResourceManager(con, mid);

			try
			{
				resourceManager.checkResource(ip1, ip2, date);
			}
			catch(BGException e)
			{
				// Rethrown as a plain BGException that carries only the message, so the original
				// exception type and cause are not passed on.
				throw new BGException(e.getMessage());
			}

			resourceManager.addResources(categoryId, date, ip1, ip2);
		}
	}
}
