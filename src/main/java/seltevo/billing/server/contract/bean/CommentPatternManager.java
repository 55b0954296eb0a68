/*
 * Builds a contract's comment from a pattern stored in contract_comment_patterns, replacing each
 * ${param_N} placeholder with that contract's value for parameter N. updateContractComment reads
 * the contract's title_pattern_id and asks transformValueToComment for the expanded text, then
 * writes it to contract.comment. getPids extracts the parameter numbers, and
 * ContractParameterManager supplies their values. getCidsByPatternId lists the contracts that use
 * a given pattern.
 */
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.seltevo.common.Utils;

public class CommentPatternManager {
    private Connection con = null;

    public CommentPatternManager(Connection connection) {
        this.con = connection;
    }

    public List<Integer> getCidsByPatternId(int patid) throws SQLException {
        List<Integer> cids = new ArrayList<Integer>();
        String query = "SELECT id FROM contract WHERE title_pattern_id=?";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, patid);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            // The id is read as a string and converted with Utils.parseInt.
            cids.add(new Integer(Utils.parseInt(rs.getString(1))));
        }
        rs.close();
        ps.close();

        return cids;
    }

    public void updateContractComment(int cid) throws SQLException {
        // The id is kept as a string because the pattern column is read with getString and
        // compared with "0" below.
        String patid = "";

        // получаем паттерн связанный с данным договором
        String query = "SELECT title_pattern_id FROM contract WHERE id=?";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, cid);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            patid = rs.getString(1);
        }
        rs.close();
        ps.close();

        // если паттерн не назначен, то ничего не делаем
        if ("0".equals(patid)) {
            return;
        }

        // непосредственно делаем подстановку
        query = "UPDATE contract SET comment=? WHERE id=?";
        ps = con.prepareStatement(query);
        ps.setString(1, transformValueToComment(Utils.parseInt(patid), cid));
        ps.setInt(2, cid);
        ps.executeUpdate();
        ps.close();
    }

    public String transformValueToComment(int patid, int cid) throws SQLException {
        // получаем паттерн
        String rawValue = "";
        PreparedStatement ps = con.prepareStatement("SELECT pat FROM contract_comment_patterns WHERE id=?");
        ps.setInt(1, patid);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            rawValue = rs.getString(1);
        }
        rs.close();
        ps.close();

        // When no pattern row matches, the empty string is returned, and updateContractComment
        // stores it as the comment.
        if (!rawValue.isEmpty()) {
            // получаем список pid для абонента
            ContractParameterManager contractParameterManager = new ContractParameterManager(con);
            // All parameter values are fetched in one call for every placeholder found, and
            // missing ones are passed through Utils.maskNull.
            List<Integer> pids = getPids(rawValue);
            Map<Integer, String> values = contractParameterManager.getValuesForPids(pids, cid);
            for (int i = 0; i < pids.size(); i++) {
                int key = pids.get(i);
                // replace changes every occurrence, so a parameter used twice is filled in on the
                // first pass. For example, "Flat ${param_3}" with parameter 3 equal to "12"
                // becomes "Flat 12".
                rawValue = rawValue.replace("${param_"+key+"}", Utils.maskNull(values.get(key)));
            }
            return rawValue;
        }

        return rawValue;
    }

    /**
     * Scans left to right, so "${param_3} and ${param_15}" gives [3, 15]. A repeated placeholder
     * appears in the list again.
     */
    private List<Integer> getPids(String val) {
        // находим позицию начала набора символов
        List<Integer> result = new ArrayList<Integer>();
        int last = 0;
        int found;
        while (true) {
            found = val.indexOf("${param_", last);
            if (found == -1) {
                return result;
            }
            // Adding 8 skips the eight characters of "${param_", so the number starts at last.
            last = found + 8;
            // находим позицию конца набора символов
            found = val.indexOf("}", last);
            // The text between the prefix and the next closing brace is parsed with
            // Utils.parseInt.
            Integer pid = new Integer(Utils.parseInt(val.substring(last, found)));
            result.add(pid);
        }
    }

}
