/*
 * Finds contracts through the email parameter table, comparing cp3.email with the value in the
 * configured mode. A contract holding several matching addresses still comes back once thanks to
 * DISTINCT.
 */
package seltevo.billing.server.contract.bean.find;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.Contract;

import java.sql.Connection;
import java.util.Date;
import java.util.List;

/**
 * Поиск лицевого счета по email
 */
public class SearchContractByEmail extends SearchContractModule  {

    @Override
    public String getName() {
        return "parameter_email";
    }

    @Override
    public List<Contract> findContracts(Connection con, SearchContract search, String param, Date date) {
        String sqlDate = TimeUtils.formatSQLDate(date);
        StringBuilder query = new StringBuilder(200);
        addContractSelectPart(query);
        // No space follows WHERE here; addContractFilter begins its text with a space, which
        // separates it from WHERE.
        query.append(" INNER JOIN contract_parameter_type_3 AS cp3 ON contract.id=cp3.cid WHERE");
        addContractFilter(query, search, sqlDate);
        addWhereQuery(query, search.getRegime(), "cp3.email");
        addLimitAndTitleRegexpFilter(query, search);
        return extractContracts(con, query.toString(), param);
    }
}
