/*
 * Inserts or updates one row of contract_delete_money from request parameters. An id of "new"
 * inserts a row, any other id updates the row with that id, and a missing id makes the action do
 * nothing.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Обновление записи в настройке "удаление неоплаченных договоров"
 *
 */
public class ActionUpdateDeleteMoney
extends ActionBase
{

    @Override
    public void doAction()
        throws SQLException, BGException
    {
        final String   id  = getParameter("id");
        final String   name = getParameter("name");
        final String   time = getParameter("time");
        final String   money = getParameter("money");
        final String   gr   = getParameter("gr");
        final Date date1 = getDateParameter("date1");
        final Date date2 = getDateParameter("date2");
        final String   comment = getParameter("comment","");

        // An absent id returns before any statement is prepared.
        if( id == null) {
            return;
        }
        // Only the exact text "new" inserts; any other value is treated as the id of an existing
        // row.
        if( "new".equals(id) ) {
            final String query = "INSERT INTO contract_delete_money"+
                " ( name, time, gr, date1, date2, comment, money ) VALUES"+
                " ( ?, ?, ?, ?, ?, ?, ? )";
            final PreparedStatement ps = con.prepareStatement(query);
            // Only name is trimmed; time, gr and money are written as the raw request strings.
            ps.setString(1, name.trim());
            ps.setString(2, time);
            ps.setString(3, gr);
            ps.setDate(4,TimeUtils.convertDateToSqlDate(date1));
            ps.setDate(5,TimeUtils.convertDateToSqlDate(date2));
            ps.setString(6, comment);
            ps.setString(7, money);
            ps.executeUpdate();
        } else {
            final String query = "UPDATE contract_delete_money"+
                " SET name=?, time=?, gr=?, date1=?, date2=?, comment=?, money=? WHERE id=? ";
            final PreparedStatement ps = con.prepareStatement(query);
            ps.setString(1, name.trim());
            ps.setString(2, time);
            ps.setString(3, gr);
            ps.setDate(4,TimeUtils.convertDateToSqlDate(date1));
            ps.setDate(5,TimeUtils.convertDateToSqlDate(date2));
            ps.setString(6, comment);
            ps.setString(7, money);
            // id is bound as a string in the WHERE clause; an id that matches no row updates
            // nothing and raises no error.
            ps.setString(8, id);
            ps.executeUpdate();
        }
    }
}
