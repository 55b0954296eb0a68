/*
 * Lists every enabled contract group as a "group" item with an editable flag of "1" or "0". It
 * then reads the contract's gr column and puts it in the "selected" attribute of the "groups"
 * element.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractGroup;
import seltevo.billing.server.contract.bean.ContractGroupManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Заполнить список групп договора.
 *
 */
public class ActionContractGroup extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        // A negative cid ends the action with no output at all, not an error.
        if (cid < 0)
            return;

        Element groups = createElement(rootNode, "groups");
        ContractGroupManager gm = new ContractGroupManager(con);
        for (ContractGroup contractGroup : gm.getEnableGroupList())
            addListItem(groups, "group", String.valueOf(contractGroup.getId()), contractGroup.getTitle()).
                setAttribute("editable", contractGroup.isEditable() ? "1" : "0");

        PreparedStatement ps = con.prepareStatement("SELECT gr FROM contract WHERE id=?");
        ps.setInt(1, cid);
        ResultSet rs = ps.executeQuery();
        // With no matching row, "selected" is not set.
        while (rs.next())
        {
            groups.setAttribute("selected", rs.getString(1));
        }

        rs.close();
        ps.close();
    }
}
