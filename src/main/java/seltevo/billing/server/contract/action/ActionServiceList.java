/*
 * Builds the XML answer for one directory-type parameter of a contract. It lists every entry of
 * the selectable directory, then adds one "parameter" element per type-2 parameter that applies to
 * the contract. Those parameters come from the contract's parameter group when it has one, or from
 * the full type-2 list when it has none. Rows stored for this cid and pid supply the chosen value
 * id ("sid") for each parameter.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.admin.bean.ContractParameterPrefManager;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.IdTitle;

public class ActionServiceList extends ActionBase {
    @Override
    public void doAction() throws SQLException, BGException {
        int cid = getIntParameter("cid", -1);
        int pid = getIntParameter("pid", -1);
        // Both ids are required. If either is missing, the method returns before any XML is
        // written, so the response stays empty.
        if ((cid < 0) || (pid < 0)) {
            return;
        }
        String query = "SELECT id, title FROM contract_parameter_type_4_directory ORDER BY title";
        buildListItem(query, "serviceList");
        // pgid stays 0 when no contract row matches, and that selects the fallback branch below.
        int pgid = 0;
        query = "SELECT pgid FROM contract WHERE id=?";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, cid);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            pgid = rs.getInt(1);
        }
        rs.close();
        ps.close();
        Vector<Integer> parameterGroupId = new Vector<Integer>();
        Vector<String> parameterGroupTitle = new Vector<String>();
        // With a group set, only that group's members whose preference type is 2 are listed, in
        // the group's sort order rather than by title.
        if (pgid > 0) {
            query = "SELECT id, title FROM contract_parameter_group as t1, contract_parameters_pref as t2 "
                    + "WHERE t1.gid=? AND t1.pid=t2.id AND t2.pt=2 ORDER BY sort";
            ps = con.prepareStatement(query);
            ps.setInt(1, pgid);
            rs = ps.executeQuery();
            while (rs.next()) {
                parameterGroupId.addElement(Integer.valueOf(rs.getInt(1)));
                parameterGroupTitle.addElement(rs.getString(2));
            }
            rs.close();
            ps.close();
        } else {
            for (IdTitle idTitle : new ContractParameterPrefManager(con).getParamList(2)) {
                parameterGroupId.addElement(Integer.valueOf(idTitle.getId()));
                parameterGroupTitle.addElement(idTitle.getTitle());
            }
        }
        // Maps val1, the parameter id, to val2, the stored value id. If two rows share a val1, the
        // later one overwrites the earlier.
        Hashtable<Integer, String> dataTypeVal = new Hashtable<Integer, String>();
        query = "SELECT val1, val2 FROM contract_parameter_type_4 WHERE cid=? AND pid=?";
        ps = con.prepareStatement(query);
        ps.setInt(1, cid);
        ps.setInt(2, pid);
        rs = ps.executeQuery();
        while (rs.next()) {
            dataTypeVal.put(Integer.valueOf(rs.getInt(1)), rs.getString(2));
        }
        rs.close();
        ps.close();
        Element parameters = createElement(rootNode, "parameterList");
        Integer id;
        for (int i = 0; i < parameterGroupId.size(); i++) {
            id = parameterGroupId.elementAt(i);
            // "0" is the sid for any parameter with nothing stored. For example, stored rows {5 →
            // "12"} and parameter ids 5 and 7 give sid "12" for 5 and "0" for 7.
            String value = "0";
            if ((dataTypeVal == null) || (dataTypeVal.containsKey(id)))
                value = dataTypeVal.get(id);
            Element parameter = createElement(parameters, "parameter");
            parameter.setAttribute("id", id.toString());
            parameter.setAttribute("sid", value);
            parameter.setAttribute("title", parameterGroupTitle.elementAt(i));
        }
    }
}
