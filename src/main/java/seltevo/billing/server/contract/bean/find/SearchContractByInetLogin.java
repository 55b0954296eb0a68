/*
 * Finds contracts by service login in inet_serv_<mid>, joined on contractId. Only services whose
 * date1..date2 period covers the date are kept, with NULL bounds counting as open, and serv.login
 * is compared with the value in the configured mode.
 */
package seltevo.billing.server.contract.bean.find;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.Contract;

import java.sql.Connection;
import java.util.Date;
import java.util.List;

/**
 * Поиск по логину INET
 */
public class SearchContractByInetLogin extends SearchContractModule{

    @Override
    public String getName() {
        return "login_inet";
    }

    @Override
    public List<Contract> findContracts(Connection con, SearchContract search, String param, Date date) {
        String sqlDate = TimeUtils.formatSQLDate(date);
        StringBuilder query = new StringBuilder(200);
        addContractSelectPart(query);
        query.append(" INNER JOIN inet_serv_");
        query.append(search.getMid());
        // The join column is contractId here, unlike the cid used by the other joined tables.
        query.append(" AS serv ON contract.id=serv.contractId ");
        query.append(" WHERE ");
        addContractFilter(query, search, sqlDate);
        addDateFilter(query, "serv", sqlDate);
        addWhereQuery(query, search.getRegime(), "serv.login");
        addLimitAndTitleRegexpFilter(query, search);
        return extractContracts(con, query.toString(), param);
    }
}
