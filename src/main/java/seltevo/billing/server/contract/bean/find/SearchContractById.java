/*
 * Finds contracts by their id column, compared with the value in the configured mode, so a LIKE or
 * REGEXP mode treats the id as text, e.g. "12%" under LIKE matches 12, 120 and 1234.
 */
package seltevo.billing.server.contract.bean.find;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.Contract;

import java.sql.Connection;
import java.util.Date;
import java.util.List;

public class SearchContractById extends SearchContractModule {

    @Override
    public String getName() {
        return "cid";
    }

    @Override
    public List<Contract> findContracts(Connection con, SearchContract search, String param, Date date) {
        String sqlDate = TimeUtils.formatSQLDate(date);
        StringBuilder query = new StringBuilder(200);
        addContractSelectPart(query);
        query.append(" WHERE ");
        addContractFilter(query, search, sqlDate);
        addWhereQuery(query, search.getRegime(), "id");
        addLimitAndTitleRegexpFilter(query, search);
        return extractContracts(con, query.toString(), param);
    }
}
