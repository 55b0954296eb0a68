/*
 * Helpers for converting data into the billing database. They read the tariff, country, city,
 * street and house tables into in-memory lookup maps keyed by lowercased titles or house keys, and
 * parse delimited text files into lists of field maps. They also create tariff plans, set contract
 * text parameters and remove contracts by group. Each method runs its own statements on the
 * connection passed in and closes them when it finishes normally.
 */
package ru.seltevo.bgbilling.kernel.convert;

import seltevo.billing.server.contract.ContractRemover;
import seltevo.billing.server.contract.bean.ContractParameterManager;
import seltevo.billing.server.tariff.TariffTreeBuilder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class ConvertUtil {

    /**
     * Deletes every contract whose gr bitmask has bit number group set. For group 3 the mask is 1
     * << 3 = 8, so gr 9 (binary 1001) matches and gr 6 (0110) does not. The printed count is the
     * number of contracts handed to the remover.
     */
    public static void removeContracts(int group, DefaultServerSetup setup, Connection con) throws SQLException, BGException {
        ContractRemover remover = new ContractRemover(setup, con, null);
        String query = "SELECT	id FROM  contract WHERE gr & (1 << ? ) > 0 ";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setLong(1, group);

        ResultSet rs = ps.executeQuery();
        int count = 0;
        while (rs.next()) {
            int cid = rs.getInt(1);
            remover.removeContract(cid, false);

            count++;
            // With auto-commit off, each removal is committed on its own, so contracts removed
            // before a failure stay removed. With auto-commit on, JDBC commits each statement
            // itself.
            if (!con.getAutoCommit()) {
                con.commit();
            }
        }
        rs.close();
        ps.close();
        System.out.println(String.valueOf(count) + " contracts was deleted..");
    }

    /**
     * Maps each tariff plan title, lowercased, to its id so titles from source data match without
     * regard to case. When two titles differ only in case, the row read last wins.
     */
    public static Map<String, Integer> getBillingTariffMap(Connection con) throws SQLException {
        Map<String, Integer> tarifMap = new HashMap<String, Integer>();
        String query = "SELECT id, title FROM tariff_plan";
        PreparedStatement ps = con.prepareStatement(query);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            tarifMap.put(rs.getString(2).toLowerCase(), rs.getInt(1));
        }

        rs.close();
        ps.close();

        return tarifMap;
    }

    /**
     * Builds city id -> lowercased street title -> {id, origin_title}, so a street is found by its
     * city and case-insensitive name while the stored spelling stays available.
     */
    public static Map<Integer, Map<String, Map<String, Object>>> getBillingStreetMap(Connection con) throws SQLException {
        Map<Integer, Map<String, Map<String, Object>>> result = new HashMap<Integer, Map<String, Map<String, Object>>>();
        String query = "SELECT id, title, cityid FROM address_street";
        PreparedStatement ps = con.prepareStatement(query);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            int cityId = rs.getInt("cityid");
            String title = rs.getString("title");
            int steetId = rs.getInt("id");

            Map<String, Map<String, Object>> streets = result.get(cityId);
            if (streets == null) {
                streets = new HashMap<String, Map<String, Object>>();
                result.put(cityId, streets);
            }
            // Within one city only the first row for a lowercased title is kept and later
            // duplicates are skipped. In the city and country maps the last row wins instead.
            Map<String, Object> map = streets.get(title.toLowerCase());
            if (map == null) {
                map = new HashMap<String, Object>();
                map.put("id", steetId);
                map.put("origin_title", title);
                streets.put(title.toLowerCase(), map);
            }
        }
        rs.close();
        ps.close();
        return result;
    }

    /**
     * Writes value as text parameter pid of contract cid. Values that Utils.isEmptyString accepts
     * are skipped, and any exception is printed and not rethrown, so the caller gets no signal of
     * failure.
     */
    public static void addContactParamString(int cid, Connection con, String value, int pid) {
        if (Utils.isEmptyString(value)) {
            return;
        }
        try {
            ContractParameterManager man = new ContractParameterManager(con);
            man.updateTextParam(cid, pid, value, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The tariff tree is created first because the plan row stores its id in tree_id. The returned
     * plan id is read with lastInsertId on the same connection right after the insert.
     */
    public static int addNewTariff(Connection con, String title) throws SQLException {
        int treeId = new TariffTreeBuilder(con).createTree();
        String query = "INSERT INTO tariff_plan ( title, tree_id ) values ( ?, ? )";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setString(1, title);
        ps.setInt(2, treeId);

        ps.executeUpdate();
        int tpId = ServerUtils.lastInsertId(con);
        ps.close();

        return tpId;
    }

    public static List<Map<String, String>> loadTxtDB(String filePath, String charsetName, String splitRegexp, String... fields) throws UnsupportedEncodingException, IOException {
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();

        InputStream stream = new FileInputStream(filePath);
        InputStreamReader reader = new InputStreamReader(stream, charsetName);
        int count = 0;
        char[] buff = new char[1024];
        StringBuffer strBuffer = new StringBuffer();
        while ((count = reader.read(buff, 0, 1024)) > 0) {
            // The reader decodes the whole stream, so a multi-byte character that falls
            // across a chunk boundary stays whole.
            strBuffer.append(buff, 0, count);
        }
        // String.split drops trailing empty strings, so a final newline adds no record. A \r left
        // by CRLF files sits at the end of the last column and is removed by trim() when that
        // column is mapped.
        for (String line : strBuffer.toString().split("\n")) {

            Map<String, String> map = new HashMap<String, String>();

            String[] words = line.split(splitRegexp);
            int idx = 0;
            // Each line needs at least as many columns as fields, otherwise words[idx] throws
            // ArrayIndexOutOfBoundsException. Extra columns are ignored, and a blank line yields
            // one empty column.
            for (String fieldName : fields) {
                map.put(fieldName, words[idx++].trim());
            }
            result.add(map);
        }

        return result;
    }

    /**
     * Builds street id -> house key -> house id, with the key built by getHouseKey. For a
     * duplicate key on the same street, the row read last wins.
     */
    public static Map<Integer, Map<String, Integer>> getBillingHouseMap(Connection con) throws SQLException {
        Map<Integer, Map<String, Integer>> result = new HashMap<Integer, Map<String, Integer>>();
        String query = "SELECT streetid, house, id, frac FROM address_house";
        PreparedStatement ps = con.prepareStatement(query);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            int steetId = rs.getInt(1);
            int house = rs.getInt(2);
            int houseId = rs.getInt(3);
            String frac = rs.getString(4);
            Map<String, Integer> houses = result.get(steetId);
            if (houses == null) {
                houses = new HashMap<String, Integer>();
                result.put(steetId, houses);
            }
            String key = getHouseKey(house, frac);
            houses.put(key, houseId);
        }
        rs.close();
        ps.close();
        return result;
    }

    /**
     * The key is the house number alone when frac is null or blank after trimming, otherwise the
     * number, ## and the lowercased frac. House 12 with frac " B " gives 12##b; with null it gives
     * 12.
     */
    private static String getHouseKey(int house, String frac) {
        String result = String.valueOf(house);
        if (frac != null) {
            frac = frac.trim();
        }
        if (!Utils.isEmptyString(frac)) {
            result += "##" + frac.toLowerCase();
        }
        return result;
    }

    /**
     * Returns devaultValue on any parse failure. Null, empty text, surrounding spaces
     * (Integer.valueOf does not trim) and values outside the int range all give the default, so "
     * 7" yields the default while "7" yields 7.
     */
    public static Integer parseInteger(String str, int devaultValue) {
        Integer ret = null;
        try {
            ret = Integer.valueOf(str);
        } catch (Throwable e) {
            ret = devaultValue;
        }
        return ret;
    }

    public static void setBalance() {

    }

    /**
     * Maps each lowercased city title to {id, origin_title}. Country is not read, so equal titles
     * in different countries collide and the last row read wins.
     */
    public static Map<String, Map<String, Object>> getBillingCityMap(Connection con) throws SQLException {
        Map<String, Map<String, Object>> tarifMap = new HashMap<String, Map<String, Object>>();
        String query = "SELECT id, title FROM address_city";
        PreparedStatement ps = con.prepareStatement(query);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            Map<String, Object> map = new HashMap<String, Object>();
            int id = rs.getInt(1);
            String title = rs.getString(2);
            map.put("id", id);
            map.put("origin_title", title);
            tarifMap.put(title.toLowerCase(), map);

        }

        rs.close();
        ps.close();

        return tarifMap;
    }

    /**
     * Same shape as the city map, for countries: lowercased title to {id, origin_title}, and the
     * last duplicate wins.
     */
    public static Map<String, Map<String, Object>> getBillingCountryMap(Connection con) throws SQLException {
        Map<String, Map<String, Object>> tarifMap = new HashMap<String, Map<String, Object>>();
        String query = "SELECT id, title FROM address_country";
        PreparedStatement ps = con.prepareStatement(query);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            Map<String, Object> map = new HashMap<String, Object>();
            int id = rs.getInt(1);
            String title = rs.getString(2);
            map.put("id", id);
            map.put("origin_title", title);
            tarifMap.put(title.toLowerCase(), map);
        }

        rs.close();
        ps.close();

        return tarifMap;
    }
}
