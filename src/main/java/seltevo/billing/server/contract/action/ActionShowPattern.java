/*
 * Gathers into one XML response the reference lists a client needs to fill in a contract pattern.
 * These are the patterns, services, tariff plans, enabled contract groups, parameter groups,
 * comment patterns, tariff groups, scripts and object types. Each list becomes its own child of
 * rootNode. Some are read with a plain SQL query ordered by title, others from a manager or DAO.
 * Rows meant for the client to edit carry an empty value or "false" as a starting state, and the
 * two single-choice lists start with a fixed id-0 row.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractGroup;
import seltevo.billing.server.contract.bean.ContractGroupManager;
import seltevo.billing.server.contract.object.bean.ObjectType;
import seltevo.billing.server.contract.object.bean.ObjectTypeManager;
import seltevo.billing.server.script.bean.ScriptManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractParameterGroupName;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractParameterGroupNameDao;
import ru.seltevo.bgbilling.kernel.script.common.bean.Script;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffGroupManager;

public class ActionShowPattern extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        String pid = getParameter("pid");
        // A request without pid is rejected before any list is built.
        if (pid == null) {
            throw new BGIllegalArgumentException();
        }

        // These three variables are reused for every section below, so each section must create
        // its own container before adding rows.
        Element table = null, data = null, row = null;

        // шаблоны договора
        Element patterns = createElement(rootNode, "patterns");
        // Patterns are added through addListItem as plain list items, unlike the later sections,
        // which use table/data/row elements.
        String query = "SELECT id, title FROM contract_pattern ORDER BY title";
        // Each query opens its own Statement and closes it, together with its ResultSet, before
        // the next section reuses the variables.
        Statement st = con.createStatement();
        ResultSet rs = st.executeQuery(query);
        while (rs.next()) {
            addListItem(patterns, rs.getString(1), rs.getString(2));
        }
        rs.close();
        st.close();

        // услуги
        table = createElement(rootNode, "services");
        data = createElement(table, "data");
        query = "SELECT id, title FROM service ORDER BY title";
        st = con.createStatement();
        rs = st.executeQuery(query);
        while (rs.next()) {
            row = createElement(data, "row");
            row.setAttribute("id", rs.getString(1));
            row.setAttribute("title", rs.getString(2));
            // Every service starts with an empty value for the client to fill in.
            row.setAttribute("value", "");
        }
        rs.close();
        st.close();

        // тарифные планы
        table = createElement(rootNode, "tariffs");
        data = createElement(table, "data");
        query = "SELECT id, title FROM tariff_plan ORDER BY title";
        st = con.createStatement();
        rs = st.executeQuery(query);
        while (rs.next()) {
            row = createElement(data, "row");
            row.setAttribute("id", rs.getString(1));
            row.setAttribute("title", rs.getString(2));
        }
        rs.close();
        st.close();

        // группы
        table = createElement(rootNode, "groups");
        data = createElement(table, "data");

        // Only the groups that the manager returns as enabled are offered.
        for (ContractGroup contractGroup : new ContractGroupManager(con).getEnableGroupList()) {
            row = createElement(data, "row");
            row.setAttribute("id", String.valueOf(contractGroup.getId()));
            row.setAttribute("title", contractGroup.getTitle());
            row.setAttribute("value", "");
        }

        // группы параметров
        table = createElement(rootNode, "parameters");
        data = createElement(table, "data");
        // A fixed row with id 0, labelled "Default (all parameters)", comes before the groups from
        // the DAO. In this section the label sits in the "radio" attribute instead of "title".
        row = createElement(data, "row");
        row.setAttribute("id", "0");
        row.setAttribute("radio", "По умолчанию (все параметры)");
        for (ContractParameterGroupName groupName : new ContractParameterGroupNameDao(con).list()) {
            row = createElement(data, "row");
            row.setAttribute("id", String.valueOf(groupName.getId()));
            row.setAttribute("radio", groupName.getTitle());
        }

        // шаблоны комментария
        table = createElement(rootNode, "comment_patterns");
        data = createElement(table, "data");
        // Row id 0 with the label "-" is the empty choice placed ahead of the stored comment
        // patterns.
        row = createElement(data, "row");
        row.setAttribute("id", "0");
        row.setAttribute("radio", "-");

        query = "SELECT id, title FROM contract_comment_patterns ORDER BY title";
        st = con.createStatement();
        rs = st.executeQuery(query);
        while (rs.next()) {
            row = createElement(data, "row");
            row.setAttribute("id", rs.getString(1));
            row.setAttribute("radio", rs.getString(2));
        }
        rs.close();
        st.close();

        // тарифные группы
        table = createElement(rootNode, "tariff_groups");
        data = createElement(table, "data");
        List<TariffGroup> groupList = new TariffGroupManager(con).getTariffGroupList();
        for (TariffGroup group : groupList) {
            row = createElement(data, "row");
            row.setAttribute("id", String.valueOf(group.getId()));
            row.setAttribute("title", group.getTitle());
        }

        // скрипты
        table = createElement(rootNode, "scripts");
        data = createElement(table, "data");
        List<Script> scriptList = new ScriptManager(con).getScriptList();
        for (Script script : scriptList) {
            row = createElement(data, "row");
            row.setAttribute("id", String.valueOf(script.getId()));
            // Each script starts unselected, with value "false".
            row.setAttribute("value", "false");
            row.setAttribute("title", script.getTitle());
        }

        // объекты
        Element objects = createElement(rootNode, "objects");

        // onlyUsing defaults to false and is passed straight to getTypeList to choose which object
        // types are listed.
        final boolean onlyUsing = getBooleanParameter("onlyUsing", false);
        List<ObjectType> objectList = new ObjectTypeManager(con).getTypeList(onlyUsing);
        for (ObjectType type : objectList) {
            Element item = createElement(objects, "item");
            // Produces the same decimal text as String.valueOf on the id.
            item.setAttribute("id", new StringBuilder().append(type.getId()).toString());
            item.setAttribute("title", type.getTitle());
        }
    }
}
