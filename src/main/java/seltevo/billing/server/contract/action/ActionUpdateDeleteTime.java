/*
 * Inserts or updates one row of contract_delete_time from request parameters. An id of "new"
 * inserts a row, any other id updates that row, and a missing id does nothing; it follows the
 * contract_delete_money action but has no money column.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;

public class ActionUpdateDeleteTime
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        final String   id  = getParameter("id");
        final String   name = getParameter("name");
        final String   time = getParameter("time");
        final String   gr   = getParameter("gr");
        final Date date1 = getDateParameter("date1");
        final Date date2 = getDateParameter("date2");
        final String   comment = getParameter("comment","");

        // An absent id returns before any statement is prepared.
        if( id == null){
            return;
        }

        // Only the exact text "new" inserts; any other value is taken as an existing row id.
        if("new".equals(id) ) {
            final String query = "INSERT INTO contract_delete_time"+
            " ( name, time, gr, date1, date2, comment) values"+
            " ( ?, ?, ?, ?, ?, ?)";
            final PreparedStatement ps = con.prepareStatement(query);
            // Only name is trimmed; time and gr are stored as the raw request strings.
            ps.setString(1, name.trim());
            ps.setString(2, time);
            ps.setString(3, gr);
            ps.setDate(4,TimeUtils.convertDateToSqlDate(date1));
            ps.setDate(5,TimeUtils.convertDateToSqlDate(date2));
            ps.setString(6, comment);
            ps.executeUpdate();
        } else {
            final String query = "UPDATE contract_delete_time"+
            " SET name=?, time=?, gr=?, date1=?, date2=?, comment=? WHERE id=? ";
            final PreparedStatement ps = con.prepareStatement(query);
            ps.setString(1, name.trim());
            ps.setString(2, time);
            ps.setString(3, gr);
            ps.setDate(4,TimeUtils.convertDateToSqlDate(date1));
            ps.setDate(5,TimeUtils.convertDateToSqlDate(date2));
            ps.setString(6, comment);
            // The id is bound as a string in the seventh placeholder; if no row has it, nothing
            // changes and no error is raised.
            ps.setString(7, id);
            ps.executeUpdate();
        }
    }
}
