/*
 * Base for the contract search strategies and the SQL pieces they share. A subclass builds its
 * query in a fixed order: the select part, its own joins, WHERE, addContractFilter, an optional
 * addDateFilter, one addWhereQuery, and addLimitAndTitleRegexpFilter last. extractContracts then
 * binds the search value to the single placeholder and maps the rows.
 */
package seltevo.billing.server.contract.bean.find;

import seltevo.billing.server.contract.bean.Contract;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class SearchContractModule {

    /**
     * Cap placed on every query built through addLimitAndTitleRegexpFilter.
     */
    protected static final int MAX_SELECT = 10;

    /**
     * Поиск договоров по заданным параметрам
     * @param con - connection
     * @param search - контейнер с условиями для поиска
     * @param param - искомое значение
     * @param date - дата для поиска 
     * @return - список найденных договоров
     */
    public abstract List<Contract> findContracts(Connection con, SearchContract search, String param, Date date);

    public abstract String getName();

    /**
     * Добавление к запросу значений для поиска
     * @param query - SQL запрос
     * @param compareType - тип сравнения
     * @param column - имя столбца для выборки
     */
    protected void addWhereQuery(StringBuilder query, int compareType, String column) {
        // The leading AND relies on addContractFilter having already written the first condition
        // after WHERE.
        query.append(" AND ");
        query.append(column);
        switch (compareType) {
            case SearchContract.REGIME_LIKE: {
                query.append(" LIKE ?");
                break;
            }
            case SearchContract.REGIME_REGEXP: {
                query.append(" REGEXP ?");
                break;
            }
            default:
                query.append("=?");
        }
    }

    protected void addContractSelectPart(StringBuilder query) {
        // DISTINCT folds the repeated rows that joins give when a contract has several matching
        // records; the column order is what extractContracts reads.
        query.append("SELECT DISTINCT contract.id, contract.title, contract.comment FROM contract ");
    }

    /**
     * Формирование списка найденных договоров
     * @param con - connection
     * @param query - SQL запрос
     * @param param - искомое значения
     * @return - список найденных договоров
     */
    protected List<Contract> extractContracts(Connection con, String query, String param) {
        List<Contract> result = new ArrayList<Contract>();
        PreparedStatement ps;
        ResultSet rs;
        try {
            ps = con.prepareStatement(query.toString());
            // Index 1 is the placeholder from addWhereQuery, the only one, since every other
            // filter inlines its value.
            ps.setString(1, param);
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

    protected void addContractFilter(StringBuilder query, SearchContract search, String sqlDate) {
        // Always written first, so every later piece can begin with AND.
        query.append(" contract.del=0 ");
        if (search.isContractPeriodCheck()) {
            query.append(" AND contract.date1<='");
            query.append(sqlDate);
            query.append("' AND (contract.date2 IS NULL OR '");
            query.append(sqlDate);
            query.append("'<=contract.date2) ");
        }
        // Groups form a bit mask: groups 5 keeps contracts whose gr has bit 0 or bit 2 set, and 0
        // turns the filter off.
        if (search.getGroups() != 0) {
            query.append(" AND contract.gr&");
            query.append(search.getGroups());
            query.append(">0");
        }
    }

    /**
     * Keeps rows of tableName whose date1..date2 period contains sqlDate, both ends inclusive,
     * with a NULL bound treated as open.
     */
    protected void addDateFilter(StringBuilder query, String tableName, String sqlDate) {
        String fullColumn1 = new StringBuilder(String.valueOf(tableName)).append(".date1").toString();
        String fullColumn2 = new StringBuilder(String.valueOf(tableName)).append(".date2").toString();
        query.append(" AND (");
        query.append(fullColumn1);
        query.append(" IS NULL OR ");
        query.append(fullColumn1);
        query.append("<='");
        query.append(sqlDate);
        query.append("') AND (");
        query.append(fullColumn2);
        query.append(" IS NULL OR '");
        query.append(sqlDate);
        query.append("'<=");
        query.append(fullColumn2);
        query.append(")");
    }

    protected void addLimitAndTitleRegexpFilter(StringBuilder query, SearchContract search) {
        // The title condition goes before LIMIT, which has to end the statement.
        addContractTitleRegexpFilter(query, search);
        query.append(" LIMIT ");
        query.append(MAX_SELECT);
    }

    private void addContractTitleRegexpFilter(StringBuilder query, SearchContract search) {
        // A null or empty title pattern adds nothing; otherwise the pattern is inlined between
        // quotes.
        if (search.getPatternTitle() != null && !search.getPatternTitle().isEmpty()) {
            query.append(" AND title REGEXP '");
            query.append(search.getPatternTitle());
            query.append("' ");
        }
    }
}
