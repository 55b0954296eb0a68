/*
 * Shared helpers for contract actions, reading the connection con and contract id cid that this
 * class inherits rather than declares. Tariff plans go into an XML menu element, filtered by
 * usage, by module and by the contract's current tariff groups. updatePassword validates, stores
 * and announces a new contract password. addContractGroupFilter turns the user's permission
 * entries into a group clause on a WHERE builder. treeServices adds a module/service tree under
 * rootNode.
 */
package seltevo.billing.server.contract.action.base;

import seltevo.billing.server.contract.bean.ContractTariffGroupManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.security.server.PermissionChecker;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractPasswordChangedEvent;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroupTariff;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffGroupManager;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffPlanManager;

public abstract class ActionBase
    extends seltevo.billing.server.ActionBase
{
    /**
     * Список доступных тарифных планов
     */
    protected void listAvaliableTariffPlans(Element menuElement) throws BGException
    {
        // No filtering: every plan from getTariffPlanList becomes a menu item.
        TariffPlanManager tpManager = new TariffPlanManager(con);
        for (TariffPlan tp : tpManager.getTariffPlanList())
        {
            addListItem(menuElement, tp.getId(), tp.getTitle());
        }
    }

    /**
     * Список доступных тарифных планов
     */
    protected void listAvaliableTariffPlans(Element menuElement, int selectTarif, boolean getUsed, boolean tariffGroupFilter, int mid) throws BGException
    {
        TariffPlanManager tpManager = new TariffPlanManager(con);
        for (TariffPlan tp : tpManager.getTariffPlanList())
        {
            // A plan is skipped when getUsed is set and it is unused, unless it is selectTarif, so
            // the current selection stays listed; it is also skipped when mid is zero or more and
            // the plan does not use module mid, so a negative mid turns the module check off.
            // Example: getUsed=true, selectTarif=5, unused plans 5 and 6: plan 5 is listed, plan 6
            // is not.
            if ((getUsed && !tp.isUsed() && tp.getId() != selectTarif) || (!tpManager.usesModule(tp.getId(), mid) && mid >= 0))
            {
                continue;
            }
            // Only with tariffGroupFilter set; each check reloads the contract's groups, so it
            // costs queries per plan.
            if(tariffGroupFilter && !isPlanInContractTariffGroup(tp))
            {
                continue;
            }
            addListItem(menuElement, tp.getId(), tp.getTitle());
        }
    }

    /**
     * Список доступных тарифных планов
     */
    protected void listAvaliableTariffPlans(Element menuElement, int selectTarif, boolean getUsed, int mid, long skip, int skipMode, String skipMask, boolean tariffGroupFilter) throws BGException
    {
        TariffPlanManager tpManager = new TariffPlanManager(con);
        // Same filters as the previous overload; only the source list differs, built by the
        // manager from selectTarif, skip, skipMode and skipMask.
        for (TariffPlan tp : tpManager.getTariffPlanList(selectTarif, skip, skipMode, skipMask))
        {
            if ((getUsed && !tp.isUsed() && tp.getId() != selectTarif) || (!tpManager.usesModule(tp.getId(), mid) && mid >= 0))
            {
                continue;
            }
            if(tariffGroupFilter && !isPlanInContractTariffGroup(tp))
            {
                continue;
            }
            addListItem(menuElement, tp.getId(), tp.getTitle());
        }
    }

    /**
     * True when the plan occurs, with no date2, in any tariff group linked to contract cid as of
     * now. With no groups the result is false. The loop does not stop at the first match, but
     * result only ever moves from false to true.
     */
    private boolean isPlanInContractTariffGroup(TariffPlan tp)
    {
        boolean result = false;
        List<Integer> contractTariffGroups = new ContractTariffGroupManager(con).getContractTariffGroupIds(cid, new Date());
        for (Integer contractTariffGroup : contractTariffGroups)
        {
            TariffGroup tariffGroup = new TariffGroupManager(con).getTariffGroupById(contractTariffGroup);
            List<TariffGroupTariff> tariffGroupItems = tariffGroup.getPlanList();
            for (TariffGroupTariff tariffItem: tariffGroupItems)
            {
                // Items with date2 set are ignored, so a plan listed only through such items
                // counts as outside the group.
                if (tariffItem.getDate2() == null && tariffItem.getId() == tp.getId())
                    result = true;
            }
        }
        return result;
    }

    /**
     * Изменяет текущий пароль
     */
    protected boolean updatePassword(String pswd1, String pswd2) throws BGException
    {
        boolean result = false;
        // Status is set to ok before validation; an error is reported by the exception instead.
        rootNode.setAttribute("status", "ok");
        // checkPassword returns an error text or null; the text becomes the BGMessageException
        // message.
        String error = checkPassword(setup, pswd1, pswd2);
        if (error != null)
            throw new BGMessageException(error);
        try
        {
            // Trimming happens after validation, so the check sees the raw input while " abc " is
            // stored and published as "abc".
            pswd1 = pswd1.trim();
            String query = "UPDATE contract SET pswd=? WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setString(1, pswd1);
            ps.setInt(2, cid);
            ps.executeUpdate();
            ps.close();
            result = true;

            // The event carries userID, cid and the trimmed password and is handed to
            // publishAfterCommit rather than sent at once.
            context.publishAfterCommit(new ContractPasswordChangedEvent(userID, cid, pswd1));
        }
        catch (SQLException ex)
        {
            // SQL errors are rethrown with only their localized message.
            throw new BGMessageException(ex.getLocalizedMessage());
        }
        return result;
    }

    /**
     * Appends " AND ( 1 = 1 ..." with one term per permission entry. A nonzero contractGroups
     * bitmask with mode > 0 requires all its bits in gr; with other modes any bit suffices.
     * Example: mask 6, mode 1 gives "( gr>0 AND gr&6=6)". A zero mask with mode > 0 matches gr=0.
     * A zero mask with other modes adds "( 1=1 )" and ends the loop, so later entries add nothing.
     */
    protected void addContractGroupFilter(StringBuilder where)
    {
        PermissionChecker.PermissionEntry userPermition = PermissionChecker.getUserPermition(userID);
        List<PermissionChecker.PermissionEntry> list = PermissionChecker.getGroupsPermissions(userID);
        // The user's own entry goes after the group entries, so it is handled last.
        list.add(userPermition);
        where.append(" AND ( 1 = 1 ");
        int count = 0;
        for (PermissionChecker.PermissionEntry entry : list)
        {
            // The first term is joined with AND to the leading 1 = 1, every later one with OR;
            // count counts the terms written.
            if(count == 0)
            {
                where.append(" AND ");
            }
            else
            {
                where.append(" OR ");
            }
            if(entry.contractGroups != 0)
            {
                where.append("(");
                if(entry.contractGroupsMode > 0)
                {
                    where.append(" gr>0 AND gr&").append(entry.contractGroups).append("=").append(entry.contractGroups);
                }
                else
                {
                    where.append(" gr>0 AND gr&").append(entry.contractGroups).append(">0");
                }
                where.append(")");
                count ++;
            }
            else
            {
                if(entry.contractGroupsMode > 0)
                {
                    where.append("( gr=0 )");
                    count ++;
                }
                else
                {
                    where.append("( 1=1 )");
                    break;
                }
            }
        }
        where.append(")");
    }

    /**
     * Adds a "tree" element with one "module" child per module id and a "service" child per
     * service row.
     */
    protected void treeServices(int mid, int onlyUsedServices) throws SQLException
    {
        Element treeElement = createElement(rootNode, "tree");
        Map<Integer, Element> modules = new HashMap<>();

        // The LEFT JOIN keeps services whose module row is missing; their module title is then
        // null.
        String query = "SELECT `service`.`id`, `service`.`title`, `service`.`mid`, `module`.`title` " +
                       "FROM `service` " +
                       "LEFT JOIN `module` on `module`.`id`=`service`.`mid` ";

        // mid > 0 limits the tree to that module, and onlyUsedServices > 0 keeps only services
        // with isusing=1. Either condition works alone, and both together are joined with AND.
        if (mid > 0)
        {
            query += " WHERE `service`.`mid`=" + mid;
            if (onlyUsedServices > 0)
            {
                query += " AND `service`.`isusing`=1 ";
            }
        }
        else if (onlyUsedServices > 0)
        {
            query += " WHERE `service`.`isusing`=1 ";
        }
        query += " ORDER BY `module`.`title`, `service`.`title`";

        PreparedStatement ps = con.prepareStatement(query);
        ResultSet rs = ps.executeQuery();

        while (rs.next())
        {
            int serviceId = rs.getInt(1);
            String serviceTitle = rs.getString(2);
            int moduleId = rs.getInt(3);
            String moduleTitle = rs.getString(4);
            // A missing module gets a placeholder title that still shows its mid.
            if (moduleTitle == null)
                moduleTitle = "Неизвестный модуль (mid=" + moduleId + ")";
            // Module elements are cached by id, so services of one module share a parent even if
            // the sort does not keep them together.
            Element moduleElement = modules.get(moduleId);
            if (moduleElement == null)
            {
                moduleElement = createElement(treeElement, "module");
                moduleElement.setAttribute("id", String.valueOf(moduleId));
                moduleElement.setAttribute("title", moduleTitle);
                modules.put(moduleId, moduleElement);
            }
            Element serviceElement = createElement(moduleElement, "service");
            serviceElement.setAttribute("id", String.valueOf(serviceId));
            serviceElement.setAttribute("title", serviceTitle);
            serviceElement.setAttribute("mid", String.valueOf(moduleId));
        }
        rs.close();
        ps.close();
    }
}
