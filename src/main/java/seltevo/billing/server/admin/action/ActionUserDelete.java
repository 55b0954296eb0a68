package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionUserDelete extends ActionBase
{
    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter("id", -1);
        if( id == -1 )
        {
            throw new BGIllegalArgumentException();
        }
    }
}
