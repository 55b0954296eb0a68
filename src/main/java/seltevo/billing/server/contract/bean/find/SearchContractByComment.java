/*
 * Finds contracts by matching the contract's own comment column against the value in the
 * configured mode, with no join, so each contract yields at most one row.
 */
package seltevo.billing.server.contract.bean.find;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.Contract;

import java.sql.Connection;
import java.util.Date;
import java.util.List;

/**
 * Поиск лицевого счета по комментарию
 */
public class SearchContractByComment extends SearchContractModule  {

    @Override
    public String getName() {
        return "comment";
    }

    @Override
    public List<Contract> findContracts(Connection con, SearchContract search, String param, Date date) {
        String sqlDate = TimeUtils.formatSQLDate(date);
        StringBuilder query = new StringBuilder(200);
        addContractSelectPart(query);
        query.append(" WHERE ");
        addContractFilter(query, search, sqlDate);
        // The unqualified column refers to contract because it is the only table in the query.
        addWhereQuery(query, search.getRegime(), "comment");
        addLimitAndTitleRegexpFilter(query, search);
        return extractContracts(con, query.toString(), param);
    }
}
