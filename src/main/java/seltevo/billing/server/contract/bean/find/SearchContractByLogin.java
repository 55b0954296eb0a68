/*
 * Finds contracts by login in user_login_<mid>. A value that Utils.parseLong reads as a positive
 * number is compared with login.login; anything else is compared with the alias column of
 * user_alias_<mid>, joined through the login id. Only logins whose period covers the date are
 * kept.
 */
package seltevo.billing.server.contract.bean.find;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.Contract;

import java.sql.Connection;
import java.util.Date;
import java.util.List;

import ru.seltevo.common.Utils;

/**
 * Поиск по логину или алиасу логина
 */
public class SearchContractByLogin extends SearchContractModule {

    @Override
    public String getName() {
        return "login";
    }

    @Override
    public List<Contract> findContracts(Connection con, SearchContract search, String param, Date date) {
        String sqlDate = TimeUtils.formatSQLDate(date);
        StringBuilder query = new StringBuilder(200);
        boolean isLogin = Utils.parseLong(param)>0;
        addContractSelectPart(query);
        query.append(" INNER JOIN user_login_");
        query.append(search.getMid());
        query.append(" AS login ON contract.id=login.cid ");
        // The alias join is added only in the alias case, so a numeric search does not drop logins
        // that have no alias.
        if (!isLogin) {
            query.append(" INNER JOIN user_alias_");
            query.append(search.getMid());
            query.append(" AS alias ON login.id=alias.login_id ");
        }
        query.append(" WHERE ");
        addContractFilter(query, search, sqlDate);
        addDateFilter(query, "login", sqlDate);
        if (isLogin)
            addWhereQuery(query, search.getRegime(), "login.login");
        else
            addWhereQuery(query, search.getRegime(), "alias.login_alias");
        addLimitAndTitleRegexpFilter(query, search);
        return extractContracts(con, query.toString(), param);
    }
}
