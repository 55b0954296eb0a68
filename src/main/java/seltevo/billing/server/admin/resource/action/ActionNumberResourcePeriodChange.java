/*
 * Changes the validity period of the number resources whose ids are listed in "ids". It loads
 * those resources and asks NumberResourceUseManager whether any of their uses fall outside the new
 * period from date1 to date2. The first such resource rejects the whole change with a message
 * naming its number. Otherwise all the periods are updated in one call.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.NumberResource;
import seltevo.billing.server.admin.resource.bean.NumberResourceManager;
import seltevo.billing.server.admin.resource.bean.NumberResourceUseManager;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.Utils;

/**
 * Редактирование периода действия номерных ресурсов
 */
public class ActionNumberResourcePeriodChange extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        String ids = getParameter("ids");
        // Neither date is checked for null; both go as given to the check and to the update.
        Calendar date1 = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
        Calendar date2 = TimeUtils.convertDateToCalendar(getDateParameter("date2"));

        if (mid <= 0 || Utils.isBlankString(ids))
            throw new BGIllegalArgumentException();

        NumberResourceManager resourceManager = new NumberResourceManager(con, mid);
        NumberResourceUseManager resourceUseManager = new NumberResourceUseManager(con, mid);

        List<NumberResource> resourceList = resourceManager.getResourceListByIds(ids);

        // Every resource is checked before anything is updated, so a failure leaves all the
        // periods unchanged.
        for (NumberResource res : resourceList)
        {
            if (resourceUseManager.checkResourceOutRange(res.getId(), date1, date2))
                throw new BGMessageException(new StringBuilder("Использования ресурса ").append(res.getNumber()).append(" выходят за его период!").toString());
        }

        // The same raw ids string is used here and in the list query above.
        resourceManager.updateResourcePeriod(ids, date1, date2);
    }
}
