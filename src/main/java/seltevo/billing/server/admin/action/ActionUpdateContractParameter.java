/*
 * Saves a contract parameter definition. With no positive id and a positive type pt, a new
 * ContractParameterPref of that type is created; otherwise the existing one with that id is
 * loaded. Title, script and the history, write and read flags are then set from the request and
 * passed to updateContractParameterPref.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.admin.bean.ContractParameterPref;
import seltevo.billing.server.admin.bean.ContractParameterPrefManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionUpdateContractParameter
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        int id = getIntParameter("id", 0);
        int pt = getIntParameter("pt", -1);

        String title = getParameter("title");

        if (title == null)
        {
            throw new BGIllegalArgumentException();
        }

        ContractParameterPrefManager manager =
            new ContractParameterPrefManager(con);

        ContractParameterPref pref = null;

        // A positive id always loads the stored record, and pt is then ignored, so this action
        // never changes an existing parameter's type.
        if (id <= 0 && pt > 0)
        {
            pref = new ContractParameterPref();
            pref.setType(pt);
        }
        else
        {
            pref = manager.getContractParameterPref(id);
        }

        pref.setTitle(title);
        // A missing script or flag is saved as an empty string or false, overwriting the loaded
        // record's earlier value.
        pref.setScript(getParameter("script", ""));
        pref.setHistory(getBooleanParameter("history", false));
        pref.setWrite(getBooleanParameter("write", false));
        pref.setRead(getBooleanParameter("read", false));

        manager.updateContractParameterPref(pref);
    }
}
