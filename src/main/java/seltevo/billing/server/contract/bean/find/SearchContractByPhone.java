/*
 * Finds contracts by phone number: the contract's client items in phone_client_item_<mid> lead to
 * their numbers in phone_item_number_<mid>, and number.number is compared with the value in the
 * configured mode.
 */
package seltevo.billing.server.contract.bean.find;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.Contract;

import java.sql.Connection;
import java.util.Date;
import java.util.List;

/**
 * Поиск по номеру телефона
 */
public class SearchContractByPhone extends SearchContractModule {

    @Override
    public String getName() {
        return "phone";
    }

    @Override
    public List<Contract> findContracts(Connection con, SearchContract search, String param, Date date) {
        String sqlDate = TimeUtils.formatSQLDate(date);
        StringBuilder query = new StringBuilder(200);
        addContractSelectPart(query);
        query.append(" INNER JOIN phone_client_item_");
        query.append(search.getMid());
        query.append(" AS item ON contract.id=item.cid ");
        query.append(" INNER JOIN phone_item_number_");
        query.append(search.getMid());
        query.append(" AS number ON item.id=number.item_id ");
        query.append(" WHERE ");
        addContractFilter(query, search, sqlDate);
        // The period is checked on the item, not on the number, so a number counts whenever its
        // item is active on the date.
        addDateFilter(query, "item", sqlDate);
        addWhereQuery(query, search.getRegime(), "number.number");
        addLimitAndTitleRegexpFilter(query, search);
        return extractContracts(con, query.toString(), param);
    }
}
