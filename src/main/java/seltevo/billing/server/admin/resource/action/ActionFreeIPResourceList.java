/*
 * Lists the free IP ranges of a resource category on a given date as XML list items. They are
 * either cut into subnets of a requested prefix length or shown as address ranges of a requested
 * size. Free ranges come from IPNResourceManager, and the connection, module id, root node and
 * module settings are inherited from ActionBase.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.common.IPUtils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.ip.IPResourceRange;
import seltevo.billing.server.ipn.bean.IPNResourceManager;

import java.sql.SQLException;
import java.util.Calendar;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionFreeIPResourceList extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		Calendar date = TimeUtils.convertDateToCalendar(getDateParameter("date"));
		int categoryId = getIntParameter("category_id", 0);

		// Rejects a non-positive module id, a missing date or a negative category; category 0 is
		// allowed.
		if(mid <= 0 || date == null || categoryId < 0)
			throw new BGIllegalArgumentException();

		String fromNumber = getParameter("range1");
		String toNumber = getParameter("range2");
		String net = getParameter("net");
		String mask = getParameter("mask");

		// The presence of the mask parameter alone selects mask mode, where net and mask are used
		// in place of range1 and range2.
		boolean maskMode = mask != null;

		long ip1, ip2;

		if(maskMode)
		{
			ip1 = Utils.parseLong(net, 0);
			ip2 = Utils.parseLong(mask, 0);
		}
		else
		{
			ip1 = Utils.parseLong(fromNumber, 0);
			ip2 = Utils.parseLong(toNumber, 0);
		}

		String rangeSizeString = getParameter("rangeSize");
		int rangeSize = getIntParameter("rangeSize", 0);

		// Without a rangeSize parameter the request goes on only in mask mode with net absent or
		// not positive; every other combination throws.
		if(rangeSizeString == null && (!maskMode || ip1 > 0))
			throw new RuntimeException("TODO?");

		Iterable<IPResourceRange> ranges = new IPNResourceManager(con, mid).getFreeResourceIterator(categoryId, date);
		final Element list = createElement(rootNode, "list");

		if(maskMode)
		{
			// A missing or non-positive mask means a /32 prefix.
			if(ip2 <= 0)
				ip2 = 32;

			for(IPResourceRange range : ranges)
			{
				long address1 = range.getIp1();
				long address2 = range.getIp2();
				// The subnet cap comes from the module setting ip.resource.subnet.free.max, is
				// unlimited by default, and applies to each free range separately.
				subnet(address1, address2, (short)ip2, list, moduleSetup.getInt("ip.resource.subnet.free.max", Integer.MAX_VALUE));
			}
		}
		else
		{
			for(IPResourceRange range : ranges)
			{
				long address1 = range.getIp1();
				long address2 = range.getIp2();
				// Ranges shorter than rangeSize are skipped; with rangeSize 0 every range passes
				// and is listed whole.
				if(address2 - address1 + 1 < rangeSize)
					continue;
				// E.g. a free range 100..109 (ten addresses) with rangeSize 4 is listed as
				// 100..103, in dotted form.
				if(rangeSize > 0)
					address2 = address1 + rangeSize - 1;
				String saddr1 = IPUtils.convertLongIpToString(address1);
				String saddr2 = IPUtils.convertLongIpToString(address2);
				String addr = saddr1 + " - " + saddr2;
				Element item = addListItem(list, addr, addr);
				item.setAttribute("hostMin", saddr1);
				item.setAttribute("hostMax", saddr2);
			}
		}
	}
	
	/**
	 * Emits successive subnets of the given prefix length inside address1..address2, at most max
	 * of them. Each step restarts from the previous subnet's hostMax + 1, and the loop ends as
	 * soon as IPUtils.subnet returns null.
	 */
	private void subnet(long address1, long address2, short bitmask, Element list, int max)
	{
		IPUtils.Netv4 netv4;
		for(int i = 0; i < max && (netv4 = IPUtils.subnet(address1, address2, bitmask)) != null; i++)
		{
			String smask = IPUtils.convertLongIpToString(netv4.netmask);
			String saddr = IPUtils.convertLongIpToString(netv4.address);
			String snet = IPUtils.convertLongIpToString(netv4.network);
			String hostMin = IPUtils.convertLongIpToString(netv4.hostMin);
			String hostMax = IPUtils.convertLongIpToString(netv4.hostMax);
			String addr = snet + "/" + netv4.bitmask + " (" + smask + " : " + hostMin + " - " + hostMax + ")";
			Element item = addListItem(list, addr, addr);
			item.setAttribute("bitmask", String.valueOf(netv4.bitmask));
			item.setAttribute("netmask", smask);
			item.setAttribute("net", saddr);
			item.setAttribute("hostMin", hostMin);
			item.setAttribute("hostMax", hostMax);
			address1 = netv4.hostMax + 1;
		}
	}
}
