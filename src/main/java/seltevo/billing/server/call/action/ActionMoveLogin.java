/*
 * Moves one login from contract cid to contract cidTo, then recalculates both contracts. It first
 * checks the identifiers, then that the login has no active sessions and that it exists. Only then
 * does it move the login and recalculate the months covered by the login's validity period.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;
import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.call.bean.LoginManager;
import seltevo.billing.server.util.MonthForRecalc;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;

/**
 * Перенос логина.
 */
public class ActionMoveLogin extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int lid = getIntParameter("lid", 0);
        int cidTo = getIntParameter("cid_to", -1);

        // mid and cid are inherited state, not read here. All four identifiers must be positive; a
        // missing lid (0) or cid_to (-1) fails this check.
        if (mid <= 0 || lid <= 0 || cid <= 0 || cidTo <= 0)
            throw new BGIllegalArgumentException();

        LoginManager loginManage = getLoginManager();

        // The session check runs before the login is loaded, so a login with open sessions is
        // refused without a lookup.
        if (loginManage.hasActiveSessions(lid))
            throw new BGMessageException("У логина есть активные сессии, перенос невозможен.");

        Login login = loginManage.getLoginById(lid);
        if (login == null)
            throw new BGMessageException("Логин не найден.");

        try
        {
            // The recalculation span is taken from the login's dates before the move, and
            // recalcAfterMove receives both contract ids.
            MonthForRecalc months = new MonthForRecalc();
            months.addPeriod(login.getDate1(), login.getDate2());
            loginManage.moveLogin(login, cid, cidTo, 0, userID);
            loginManage.recalcAfterMove(months, cid, cidTo);

        }
        catch (BGException e)
        {
            // Any BGException from the move or the recalculation is rethrown as a plain
            // BGException carrying only its toString text.
            throw new BGException(e.toString());
        }
    }
}
