/*
 * Adds one limit record for a login to the module's user_login_limit_ table from the request
 * parameters. It then reads the generated row id and passes it, together with the kr parameter, to
 * insertLimitCondition.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.call.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Добавление ограничения для логина.
 */
public class ActionUpdateLimitService extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int mid = getIntParameter( "mid", -1 );
        String lid = getParameter( "lid" );
        int type = getIntParameter( "type", 0 );
        int num = getIntParameter( "num", 0 );
        String param1 = getParameter( "param1" );
        String param2 = getParameter( "param2" );
        Date date1 = getDateParameter( "date1" );
        Date date2 = getDateParameter( "date2" );
        String sid = getParameter( "sid" );
        String comment = getParameter( "comment" );
        String kr = getParameter( "kr" );

        // Only mid and lid are required. sid, param1, param2 and the dates are written as
        // received, and type and num default to 0.
        if( mid == -1 || lid == null )
            return;

        String query = new StringBuilder("INSERT INTO user_login_limit_").append(mid).append(" ")
                                .append("( lid, sid, type_con, param1, param2, date1, date2, comment, num ) ")
                                .append("VALUES ( ?, ?,  ?, ?, ?, ?, ?, ?, ? )").toString();

        PreparedStatement ps = con.prepareStatement( query );
        // lid is bound as the raw request string, not parsed to a number.
        ps.setString( 1, lid );
        ps.setString( 2, sid );
        ps.setInt( 3, type );

        ps.setString( 4, param1 );
        ps.setString( 5, param2 );
        ps.setDate( 6, TimeUtils.convertDateToSqlDate( date1 ) );
        ps.setDate( 7, TimeUtils.convertDateToSqlDate( date2 ) );

        // A null comment is stored as an empty string; any other comment is trimmed.
        ps.setString( 8, comment == null ? "" : comment.trim() );
        ps.setInt( 9, num );
        ps.executeUpdate();
        ps.close();

        // lastInsertId is read straight after the insert on the same connection, so it refers to
        // this row. Any other insert on con placed between the two would change the id handed to
        // insertLimitCondition.
        insertLimitCondition( String.valueOf( ServerUtils.lastInsertId( con ) ), kr );
    }
}
