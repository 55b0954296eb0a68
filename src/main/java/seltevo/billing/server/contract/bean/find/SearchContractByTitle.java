/*
 * Finds contracts by their title, compared with the value in the configured mode. A title pattern,
 * if configured, adds a second REGEXP on the same column, and both conditions must hold.
 */
package seltevo.billing.server.contract.bean.find;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.Contract;

import java.sql.Connection;
import java.util.Date;
import java.util.List;

/**
 * Поиск лицевого счета по номеру договора
 */
public class SearchContractByTitle extends SearchContractModule {

    @Override
    public String getName() {
        return "contract";
    }

    @Override
    public List<Contract> findContracts(Connection con, SearchContract search, String param, Date date) {
        String sqlDate = TimeUtils.formatSQLDate(date);
        StringBuilder query = new StringBuilder(200);
        addContractSelectPart(query);
        query.append(" WHERE ");
        addContractFilter(query, search, sqlDate);
        // The unqualified title is contract.title, the only table in the query.
        addWhereQuery(query, search.getRegime(), "title");
        addLimitAndTitleRegexpFilter(query, search);
        return extractContracts(con, query.toString(), param);
    }
}
