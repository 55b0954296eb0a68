/*
 * Renames a contract parameter group and replaces its member parameters. buf_pid and buf_en are
 * parallel lists, and a parameter id is kept only where the flag at the same position is "1". The
 * group title is saved through ContractParameterGroupNameDao. After that, every parameter is
 * removed from the group and the kept ids are added back.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.admin.bean.ContractParameterGroupManager;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractParameterGroupName;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractParameterGroupNameDao;
import ru.seltevo.common.Utils;

public class ActionUpdateContractParamGroup
    extends ActionBase
{
    @Override
    public void doAction()
        throws BGException
    {
        String buf_en = getParameter("buf_en", null);
        String buf_pid = getParameter("buf_pid", null);
        // gid defaults to -1 when absent and is used as it is for both the rename and the
        // membership change.
        int gid = getIntParameter("gid", -1);
        String name = getParameter("name", null);

        if (buf_en == null || buf_pid == null || name == null)
        {
            throw new BGIllegalArgumentException();
        }

        List<Integer> pids = new ArrayList<Integer>();

        List<String> pid = Utils.toList(buf_pid);
        List<String> en = Utils.toList(buf_en);

        // Pairing is by position. For example, pid items [4, 7, 9] with en items [1, 0, 1] select
        // 4 and 9. An en list shorter than pid throws IndexOutOfBoundsException.
        for (int i = 0; i < pid.size(); i++)
        {
            if ("1".equals(en.get(i)))
            {
                // A non-numeric parameter id throws NumberFormatException before anything is
                // saved.
                pids.add(new Integer(pid.get(i)));
            }
        }

        ContractParameterGroupName contractParameterGroupName =
            new ContractParameterGroupName();
        contractParameterGroupName.setId(gid);
        contractParameterGroupName.setTitle(name);

        ContractParameterGroupNameDao contractParameterGroupNameDao =
            new ContractParameterGroupNameDao(con);
        contractParameterGroupNameDao.update(contractParameterGroupName);
        contractParameterGroupNameDao.recycle();

        ContractParameterGroupManager groupManager =
            new ContractParameterGroupManager(con);
        // Removing first means ids deselected in this request do not remain in the group. An en
        // list with no "1" leaves the group with no parameters.
        groupManager.deleteAllParameterInGroup(contractParameterGroupName.getId());
        groupManager.addParameterInGroup(contractParameterGroupName.getId(), pids);
    }
}
