/*
 * Finds contracts by a structured address value of four brace-wrapped parts, street id, house
 * number, fraction and flat, e.g. "{12}{5}{А}{34}". findContracts joins the contract's address
 * parameter to its house, parses the value and appends one placeholder condition per usable part.
 * setWhereParams must then bind the same parts in the same order (street, house, flat, fraction)
 * so that each value meets its placeholder.
 */
package seltevo.billing.server.contract.bean.find;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.Contract;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.common.Utils;

/**
 * Поиск по Адрес
 */
public class SearchContractByAddress extends SearchContractModule {

    @Override
    public String getName() {
        return "address";
    }

    @Override
    public List<Contract> findContracts(Connection con, SearchContract search, String param, Date date) {
        String sqlDate = TimeUtils.formatSQLDate(date);
        StringBuilder query = new StringBuilder(200);
        addContractSelectPart(query);
        query.append(" INNER JOIN contract_parameter_type_2 ");
        query.append(" AS addr ON contract.id=addr.cid ");
        query.append(" INNER JOIN address_house as house ");
        query.append(" ON addr.hid=house.id");
        query.append(" WHERE ");
        addContractFilter(query, search, sqlDate);
        Map<String, String> values = parseAddressFromParam(param);
        addWhereQuery(query, values);
        addLimitAndTitleRegexpFilter(query, search);
        return extractContracts(con, query.toString(), values);
    }

    /**
     * Разбор строки с адресом и построение словаря из компонентов адреса
     * @param param
     * @return - словарь {код улицы, номер дома, номер дробного дома\строения, номер квартиры}
     */
    private Map<String, String> parseAddressFromParam(String param) {        
        // Groups 1, 2 and 4 take digits only; group 3 may be empty or hold letters, digits and
        // non-word characters. find() accepts the pattern anywhere in the value, so surrounding
        // text is ignored.
        Pattern p = Pattern.compile("(\\{\\d+\\})(\\{\\d+\\})(\\{[\\W\u0410-\u044fA-z0-9]*\\})(\\{\\d+\\})");
        Matcher m = p.matcher(param);
        
        if (m.find())
        {                        
            // The +1 and -1 drop the braces, so "{12}" yields "12" and "{}" an empty string.
            String streetid = param.substring(m.start(1)+1, m.end(1)-1);
            String housenum = param.substring(m.start(2)+1, m.end(2)-1);
            String fracnum = param.substring(m.start(3)+1, m.end(3)-1);
            String flatnum = param.substring(m.start(4)+1,m.end(4)-1);
            Map<String, String> result = new HashMap();
            result.put("streetid", streetid);
            result.put("housenum", housenum);
            result.put("fracnum", fracnum);
            result.put("flatnum", flatnum);
            return result;
        }
        else
            return null;
        
    }
    
    /**
     * Добавление к запросу значений для поиска
     * @param query - SQL запрос
     * @param values - значения для поиска
     */
    private void addWhereQuery(StringBuilder query, Map<String, String> values) {
        // A value that failed to parse gives 1=0, so the query returns no contracts instead of
        // every contract.
        if (values != null) {
            String val = values.get("streetid");
            if (Utils.parseInt(val)>0)
                query.append(" AND house.streetid=?");
            val = values.get("housenum");
            if (Utils.parseInt(val)>0)
                query.append(" AND house.house=?");
            val = values.get("flatnum");
            // Matched by REGEXP against the pattern built in setWhereParams rather than by
            // equality.
            if (Utils.parseInt(val)>0)
                query.append(" AND addr.flat REGEXP ?");
            val = values.get("fracnum");
            // Fraction "0" counts as no fraction, so "{0}" adds no condition.
            if (Utils.notBlankString(val) && !val.equals("0"))
                query.append(" AND house.frac=?");
        }
        else
            query.append(" AND 1=0 ");
    }

    private void setWhereParams(PreparedStatement ps, Map<String, String> values) throws SQLException {
        if (values == null)
            return;
        // Starts at 1 because addContractFilter and the title filter inline their values, so the
        // address placeholders are the only ones in the query.
        int index = 1;
        String val = values.get("streetid");
        if (Utils.parseInt(val)>0)
            ps.setString(index++, val);
        val = values.get("housenum");
        if (Utils.parseInt(val)>0)
            ps.setString(index++, val);
        val = values.get("flatnum");
        if (Utils.parseInt(val)>0)
            ps.setString(index++, "^[^[:digit:]]*" + val + "[^[:digit:]]*$");
        val = values.get("fracnum");
        if (Utils.notBlankString(val) && !val.equals("0"))
            ps.setString(index++, val);
    }

    /**
     * Формирование списка найденных договоров
     * @param con - connection
     * @param query - SQL запрос
     * @return - список найденных договоров
     */
    private List<Contract> extractContracts(Connection con, String query) {
        // Binds no parameters, since a null map makes setWhereParams return at once.
        return extractContracts(con, query, (Map<String, String>) null);
    }

    private List<Contract> extractContracts(Connection con, String query, Map<String, String> values) {
        List<Contract> result = new ArrayList<Contract>();
        PreparedStatement ps;
        ResultSet rs;
        try {
            ps = con.prepareStatement(query.toString());
            setWhereParams(ps, values);
            rs = ps.executeQuery();
            while (rs.next()) {
                Contract contract = new Contract();
                contract.setId(rs.getInt(1));
                contract.setTitle(rs.getString(2));
                contract.setComment(rs.getString(3));
                result.add(contract);
            }
            rs.close();
            ps.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
