/*
 * Finds contracts by the value of one type-1 contract parameter, comparing cp1.val with the search
 * value in the configured mode.
 */
package seltevo.billing.server.contract.bean.find;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.Contract;

import java.sql.Connection;
import java.util.Date;
import java.util.List;

/**
 * Поиск значения параметра(type=1) (универсальный)
 */
public class SearchContractByParameter extends SearchContractModule {

    @Override
    public String getName() {
        return "parameter";
    }

    @Override
    public List<Contract> findContracts(Connection con, SearchContract search, String param, Date date) {
        String sqlDate = TimeUtils.formatSQLDate(date);
        StringBuilder query = new StringBuilder(200);
        addContractSelectPart(query);
        // The pid is put into the join itself, e.g. pid 7 gives cp1.pid=7, so values of other
        // parameters never match the search value.
        query.append(" INNER JOIN contract_parameter_type_1 AS cp1 ON contract.id=cp1.cid AND cp1.pid=");
        query.append(search.getPid());
        query.append(" WHERE ");
        addContractFilter(query, search, sqlDate);
        addWhereQuery(query, search.getRegime(), "cp1.val");
        addLimitAndTitleRegexpFilter(query, search);
        return extractContracts(con, query.toString(), param);
    }
}
