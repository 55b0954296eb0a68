/*
 * Lists the free numbers of a resource category on a date as XML list items, optionally bounded by
 * from_number and to_number. Each number is passed as both the value and the title of its item.
 * The bounds go to NumberResourceManager as raw, unparsed parameter strings.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.NumberResource;
import seltevo.billing.server.admin.resource.bean.NumberResourceManager;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionFreeNumberResourceList extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		Calendar date = TimeUtils.convertDateToCalendar(getDateParameter("date"));
		String fromNumber = getParameter("from_number");
		String toNumber = getParameter("to_number");
		int categoryId = getIntParameter("category_id", 0);

		// Rejects only a non-positive module id, a missing date or a negative category; category 0
		// passes.
		if(mid <= 0 || date == null || categoryId < 0)
		{
			throw new BGIllegalArgumentException();
		}

		Element list = createElement(rootNode, "list");

		List<NumberResource> freeNumber =
			new NumberResourceManager(con, mid).getFreeNumberList(categoryId, date, fromNumber, toNumber, false);

		for(NumberResource res : freeNumber)
		{
			addListItem(list, res.getNumber(), res.getNumber());
		}
	}
}
