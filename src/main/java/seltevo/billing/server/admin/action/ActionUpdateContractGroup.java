/*
 * Saves a contract group's title and its enabled/editable flags through
 * ContractGroupManager.updateGroup. A flag counts as true only when it is 1. When absent, enable
 * defaults to off and editable to on.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractGroup;
import seltevo.billing.server.contract.bean.ContractGroupManager;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

@Deprecated
public class ActionUpdateContractGroup
    extends ActionBase
{
    @Override
    public void doAction()
        throws BGException
    {
        ContractGroup contractGroup = new ContractGroup();

        contractGroup.setId(getIntParameter("id", -1));
        contractGroup.setTitle(getParameter("title"));
        contractGroup.setEnabled(getIntParameter("enable", 0) == 1);
        contractGroup.setEditable(getIntParameter("editable", 1) == 1);

        // Ids outside 0..62 are rejected, which allows 63 group ids. A missing id defaults to -1
        // and fails here.
        if (contractGroup.getTitle() == null ||
            contractGroup.getId() < 0 || contractGroup.getId() > 62)
        {
            throw new BGIllegalArgumentException();
        }

        ContractGroupManager manager = new ContractGroupManager(con);
        manager.updateGroup(contractGroup);
    }
}
