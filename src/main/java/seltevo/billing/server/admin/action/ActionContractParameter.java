/*
 * Returns one contract parameter setting by id. Its type, title and read, write and history flags
 * become attributes, and its script is split into lines under a script child.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.admin.bean.ContractParameterPref;
import seltevo.billing.server.admin.bean.ContractParameterPrefManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionContractParameter extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter("id", -1);

        // A missing id falls back to -1 and is rejected here along with zero, before any database
        // access.
        if (id <= 0)
            throw new BGIllegalArgumentException();

        ContractParameterPref pref = new ContractParameterPrefManager(con).getContractParameterPref(id);

        // An id with no stored setting yields an empty response instead of an error.
        if (pref != null)
        {
            Element parameter = createElement(rootNode, "parameter");
			parameter.setAttribute("pt", String.valueOf(pref.getType()));
			parameter.setAttribute("title", pref.getTitle());
            parameter.setAttribute("read", String.valueOf(pref.isRead()));
            parameter.setAttribute("write", String.valueOf(pref.isWrite()));
            parameter.setAttribute("history", String.valueOf(pref.isHistory()));

            Element script = createElement(parameter, "script");
            stringToLines(script, pref.getScript());
        }
    }
}
