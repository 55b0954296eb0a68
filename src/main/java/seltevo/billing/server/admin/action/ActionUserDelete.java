/*
 * Deletes one user through UserManager, then removes the user's group entries through
 * GroupManager.deleteUserGroup, both on the same connection. Only a missing id, which parses to
 * -1, is rejected. Zero and other negative values are passed on as given.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.admin.bgsecure.bean.GroupManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.module.server.bean.UserManager;

public class ActionUserDelete extends ActionBase
{
    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter("id", -1);
        if( id == -1 )
        {
            throw new BGIllegalArgumentException();
        }
        new UserManager(con).delete(id);
        new GroupManager(con).deleteUserGroup(id);
    }
}
