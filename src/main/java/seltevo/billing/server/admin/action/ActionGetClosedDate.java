/*
 * Returns, as the date attribute of a closed element, the closed-period date for typeId (1 when
 * absent) from the ClosedDateChecker instance, formatted by TimeUtils.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;

public class ActionGetClosedDate extends ActionBase
{

    @Override
    public void doAction() throws SQLException, BGException, BGException {
        Element closed = createElement(rootNode, "closed");
        closed.setAttribute("date", TimeUtils.formatDate(ClosedDateChecker.getInstance().getClosePeriodDate(getIntParameter("typeId", 1))));
    }
}
