/*
 * Writes the parameters of one contract as XML under a "parameters" element. When "list" is 1, it
 * first adds a "groups" list of parameter group names. The contract id comes from the preset cid
 * or, failing that, from the "id" parameter, and ContractUtils.addContractParameters produces the
 * parameter rows.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.contract.bean.ContractUtils;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractParameterGroupName;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractParameterGroupNameDao;

/**
 * Печать всех параметров для договора в виде xml
 */
public class ActionContractParameters extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        // "all" equal to 1 clears groupFlag; any other value, including an absent one, sets it,
        // and the flag is passed on to addContractParameters.
        boolean groupFlag = (getIntParameter("all", 0) != 1);

        // Falls back to the "id" parameter only when cid is negative; a cid of 0 is kept.
        if (cid < 0) {
            cid = getIntParameter("id", -1);
        }

        // A cid that is still negative after the fallback means neither parameter named a
        // contract.
        if (cid < 0) {
            throw new BGIllegalArgumentException();
        }

        /*
        Получение групп
         */
        if (getIntParameter("list", 0) == 1) {
            Element groups = createElement(rootNode, "groups");
            // The item "0" with a dash label comes first, as the entry for no group.
            addListItem(groups, "0", "---------------");
            ContractParameterGroupNameDao groupNameDao = new ContractParameterGroupNameDao(con);
            for (ContractParameterGroupName groupName : groupNameDao.list()) {
                addListItem(groups, groupName.getId(), groupName.getTitle());
            }
        }
        /*
        Получение значений параметров по договору
         */
        Element parameters = createElement(rootNode, "parameters");

        (new ContractUtils(con)).addContractParameters(cid, groupFlag, parameters, rootNode, userID);
    }
}
