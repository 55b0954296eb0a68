/*
 * Answers a directory listing request by writing rows from a database table into the response XML,
 * with the request's mode choosing both the table (through getTable) and the shape of the output.
 * Mode 4 is handled apart: it lists contract parameter groups with their pattern and contract
 * counts, then every parameter marked by whether it belongs to the selected group. Modes 0, 1 and
 * 10 build a nested tree through the recursive addChilds, which reads the mode field that doAction
 * sets first. The remaining modes each run one flat query, some adding extra columns or writing
 * under a different parent element.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.KernelConst;
import seltevo.billing.server.admin.bean.ContractParameterPref;
import seltevo.billing.server.admin.bean.ContractParameterPrefManager;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractPatternManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractParameterGroupName;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractParameterGroupNameDao;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class ActionListDirectory extends ActionDirectoryBase {

    /**
     * Request mode, kept as a field so addChilds can apply its mode-0 filter; doAction must set it
     * before any addChilds call.
     */
    int mode;

    @Override
    public void doAction() throws SQLException, BGException {
        // Created for every mode, so the response holds a directory element even when a branch
        // returns early or writes its rows elsewhere.
        Element directory = createElement(rootNode, "directory");
        mode = getIntParameter("mode", -1);

        //группы параметров договора
        if (mode == 4) {
            Element title = createElement(rootNode, "title");
            // A missing or negative id ends the request with only the empty title element; 0 means
            // take the first group in the list.
            int id = getIntParameter("id", -1);
            if (id < 0) {
                return;
            }

            ContractManager contractManager = new ContractManager(con);
            // Both maps are keyed by group id; a group absent from a map gets the count 0 in its
            // row, e.g. a group used by no pattern shows patterns="0".
            Map<Integer, Integer> groupContractMap = contractManager.getContractParameterGroupCountMap();
            Map<Integer, Integer> patternMap = new ContractPatternManager(con).getPatternParameterGroupCountMap();

            Element tableNode = createElement(rootNode, "table");
            Element dataNode = createElement(tableNode, "data");

            for (ContractParameterGroupName groupName : new ContractParameterGroupNameDao(con).list()) {
                if (id == groupName.getId())
                    title.setAttribute("title", groupName.getTitle());

                Element item = createElement(dataNode, "row");
                //при id=0 берётся первая группа из списка
                if (id == 0) id = groupName.getId();
                item.setAttribute("f0", String.valueOf(groupName.getId()));
                item.setAttribute("f1", groupName.getTitle());
                item.setAttribute("patterns", patternMap.containsKey(groupName.getId()) ? String.valueOf(patternMap.get(groupName.getId())) : "0");
                item.setAttribute("contracts", groupContractMap.containsKey(groupName.getId()) ? String.valueOf(groupContractMap.get(groupName.getId())) : "0");

            }

            //все параметры с отметкой о вхождении в выбранную группу
            Element tableNode2 = createElement(rootNode, "table2");
            Element dataNode2 = createElement(tableNode2, "data");
            for (ContractParameterPref parameter : new ContractParameterPrefManager(con).getParameterList(null)) {
                Element element = createElement(dataNode2, "row");
                element.setAttribute("f0", String.valueOf(parameter.getId()));
                // One count query per parameter: it is nonzero only when contract_parameter_group
                // has a row with gid equal to the selected group and pid equal to this parameter,
                // and that pid also exists in contract_parameters_pref; f1 turns the count into
                // "true" or "false".
                String query = "SELECT count(*) FROM contract_parameter_group AS t1, contract_parameters_pref AS t2 WHERE t1.gid=? AND t1.pid=t2.id AND t1.pid=?";
                PreparedStatement ps = con.prepareStatement(query);
                ps.setInt(1, id);
                ps.setInt(2, parameter.getId());
                ResultSet rs = ps.executeQuery();
                // count(*) always yields exactly one row, so the result of next() is not checked.
                rs.next();
                element.setAttribute("f1", rs.getInt(1) > 0 ? "true" : "false");
                element.setAttribute("f2", parameter.getTitle());
                rs.close();
                ps.close();
            }
            // Mode 4 never reaches getTable.
            return;
        }

        // getTable maps the mode to a table name; an unknown mode gives null and leaves only the
        // empty directory element.
        String table = getTable(mode);
        if (table == null) {
            return;
        }

        if (mode == 0 || mode == 1 || mode == 10) {
            // Starts the tree at up=0, the top level.
            addChilds(0, directory, table);
        } else if (mode == 9) {
            // Only rows with type 0 are listed, and unlike the default branch this one does not
            // skip id 0.
            String query = "SELECT id, title FROM " + table + " WHERE type=0 ORDER BY title";
            PreparedStatement ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            Element item;
            while (rs.next()) {
                item = createElement(directory, "item");
                item.setAttribute("id", rs.getString(1));
                item.setAttribute("title", rs.getString(2));
            }
            rs.close();
            ps.close();
        } else if (mode == KernelConst.DIRECTORY_ADDRESS_QUARTER_MODE && getParameter("table") != null) {
            Element data = createElement(directory, "data");
            // The joined query runs only when the setup key is non-blank and register_group exists
            // in the database; otherwise the plain id/title query below runs.
            if (Utils.notBlankString(setup.get("ufanet", null)) && ServerUtils.tableExists(con, "register_group")) {
                String query =
                        "SELECT quarter.id, quarter.title, quarter.gid, gr.title as group_title" +
                                " FROM " + table + " as quarter LEFT JOIN register_group as gr" +
                                " ON quarter.gid=gr.id WHERE quarter.id!=0 ORDER BY title";
                PreparedStatement ps = con.prepareStatement(query);
                ResultSet rs = ps.executeQuery();
                Element item;
                while (rs.next()) {
                    item = createElement(data, "row");
                    item.setAttribute("id", rs.getString(1));
                    item.setAttribute("title", rs.getString(2));
                    item.setAttribute("gid", String.valueOf(rs.getInt(3)));
                    item.setAttribute("group_title", rs.getString(4));
                }
                rs.close();
                ps.close();
            } else {
                // Unlike the joined query, this one does not exclude id 0.
                String query =
                        "SELECT id, title" +
                                " FROM " + table + " ORDER BY title";
                PreparedStatement ps = con.prepareStatement(query);
                ResultSet rs = ps.executeQuery();
                Element item;
                while (rs.next()) {
                    item = createElement(data, "row");
                    item.setAttribute("id", rs.getString(1));
                    item.setAttribute("title", rs.getString(2));
                }
                rs.close();
                ps.close();
            }
        } else if (mode == KernelConst.DIRECTORY_CONTRACT_COMMENT_PATTERN_MODE) {
            // Rows go under a new table element on the root, not under directory, and carry the
            // third column as f2.
            Element table2 = createElement(rootNode, "table");
            Element data = createElement(table2, "data");
            String query = "SELECT id, title, pat FROM " + table + " WHERE id!=0 ORDER BY title";
            PreparedStatement ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            Element item;
            while (rs.next()) {
                item = createElement(data, "row");
                item.setAttribute("f0", rs.getString(1));
                item.setAttribute("f1", rs.getString(2));
                item.setAttribute("f2", rs.getString(3));
            }
            rs.close();
            ps.close();
        } else {
            // Default for every other mode: flat id/title items under directory, skipping the row
            // with id 0.
            String query = "SELECT id, title FROM " + table + " WHERE id!=0 ORDER BY title";
            PreparedStatement ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            Element item;
            while (rs.next()) {
                item = createElement(directory, "item");
                item.setAttribute("id", rs.getString(1));
                item.setAttribute("title", rs.getString(2));
            }
            rs.close();
            ps.close();
        }
    }

    /**
     * Writes each row whose up column equals the given id as an item under mainNode, then recurses
     * into rows with a nonzero type, using the row's id as the next parent. For example a row with
     * id 5 and type 1 gets its item plus a nested query for up=5, while a type 0 row stays a leaf.
     * In mode 0 only rows with payback=0 are taken, at every level. Each level keeps its own
     * statement open while its children are read.
     */
    void addChilds(int up, Element mainNode, String table) throws SQLException {
        String query = "SELECT id, title, flag, type FROM " + table + " WHERE up=? " + (mode == 0 ? "AND payback=0" : "") + " ORDER BY title";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, up);
        ResultSet rs = ps.executeQuery();
        Element item;
        while (rs.next()) {
            item = createElement(mainNode, "item");
            item.setAttribute("id", rs.getString(1));
            item.setAttribute("title", rs.getString(2));
            item.setAttribute("edit", rs.getString(3));
            item.setAttribute("type", rs.getString(4));
            if (rs.getInt(4) != 0) {
                addChilds(rs.getInt(1), item, table);
            }
        }
        rs.close();
        ps.close();
    }
}
