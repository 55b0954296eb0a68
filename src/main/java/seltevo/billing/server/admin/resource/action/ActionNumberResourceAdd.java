/*
 * Adds number resources to a category, valid from a given date. The numbers text is parsed into a
 * list, and every number is checked against the resources that already exist. Nothing is saved
 * unless no number conflicts. Because checking and saving are two separate passes, one conflicting
 * number rejects the whole batch before anything is written.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.NumberResource;
import seltevo.billing.server.admin.resource.bean.NumberResourceManager;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.Utils;

public class ActionNumberResourceAdd extends ActionBase
{

    @Override
    public void doAction() throws SQLException, BGException
    {
        int categoryId = getIntParameter("category_id", 0);
        String numbers = getParameter("numbers");
        Calendar date = TimeUtils.convertDateToCalendar(getDateParameter("date"));

        // A missing category_id defaults to 0 and passes this check. The date and a non-blank
        // numbers text are required.
        if (mid <= 0 || categoryId < 0 || Utils.isBlankString(numbers) || date == null)
            throw new BGIllegalArgumentException();

        List<String> numberList = parseNumberResources(numbers);
        // A null result from the inherited parser ends the action silently, with no error and no
        // change.
        if (numberList == null)
            return;

        NumberResourceManager resourceManager = new NumberResourceManager(con, mid);
        // The map is keyed by the number string. One number may have several resources with
        // different periods.
        Map<String, List<NumberResource>> resourceMap = resourceManager.getNumberResourceMap();

        for (String number : numberList)
        {
            List<NumberResource> existResource = resourceMap.get(number);
            // A conflict arises when the new start date falls inside the period of an existing
            // resource with the same number. The message names that number.
            if (existResource != null)
                for (NumberResource res : existResource)
                    if (TimeUtils.dateInRange(date, TimeUtils.convertDateToCalendar(res.getDateFrom()), TimeUtils.convertDateToCalendar(res.getDateTo())))
                        throw new BGMessageException(new StringBuilder("Номер ").append(number).append(" уже существует на указанную дату").toString());
        }

        for (String number : numberList)
        {
            // Only the category, the start date and the number are set; the end date is left
            // unset.
            NumberResource resource = new NumberResource();
            resource.setCategoryId(categoryId);
            resource.setDateFrom(TimeUtils.convertCalendarToDate(date));
            resource.setNumber(number);

            resourceManager.updateResource(resource);
        }
    }
}
