/*
 * Finds contracts by card number in the module's user_card_<mid> table, e.g. mid 3 gives
 * user_card_3. Only cards whose date1..date2 period covers the date are kept, and user_card.number
 * is compared in the configured mode.
 */
package seltevo.billing.server.contract.bean.find;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.Contract;

import java.sql.Connection;
import java.util.Date;
import java.util.List;

/**
 * Поиск лицевого счета по номеру карты
 */
public class SearchContractByCerbercrypt extends SearchContractModule {

    @Override
    public String getName() {
        return "cerbercrypt";
    }

    @Override
    public List<Contract> findContracts(Connection con, SearchContract search, String param, Date date) {
        String sqlDate = TimeUtils.formatSQLDate(date);
        StringBuilder query = new StringBuilder(200);
        addContractSelectPart(query);
        // The table name carries the module id, so one SearchContract reaches only one module's
        // cards.
        query.append(" INNER JOIN user_card_");
        query.append(search.getMid());
        query.append(" AS user_card ON contract.id=user_card.cid ");
        query.append(" WHERE ");
        addContractFilter(query, search, sqlDate);
        addDateFilter(query, "user_card", sqlDate);
        addWhereQuery(query, search.getRegime(), "user_card.number");
        addLimitAndTitleRegexpFilter(query, search);
        return extractContracts(con, query.toString(), param);
    }
}
