/*
 * Creates or edits one scheduled task row from the request, then publishes a
 * ScheduledTaskReloadEvent. Each time field arrives as a list and is packed into one long by
 * Utils.packValues. The fields are minutes, hours, day of month, day of week and month. The class
 * name is looked up in scheduled_class to get class_id, and both the name and the id are stored.
 * Insert and update share one set of bindings, and the update adds the row id as parameter 15. A
 * request without id does nothing, not even publish the event.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ScheduledTaskReloadEvent;
import ru.seltevo.common.Utils;

public class ActionUpdateScheduledTask extends ActionBase
{
    public void doAction() throws SQLException, BGException
    {
        String id = getParameter("id");
        if( id != null )
        {
            long min = Utils.packValues( Utils.toList( getParameter("min") ), 0 );
            long hh = Utils.packValues( Utils.toList( getParameter("hh") ), 0 );
            long dm = Utils.packValues( Utils.toList( getParameter("dm") ), 1 );
            long dw = Utils.packValues( Utils.toList( getParameter("dw") ), 1 );
            long mm = Utils.packValues( Utils.toList( getParameter("mm") ), 1 );

            java.sql.Date date1 = TimeUtils.convertDateToSqlDate( getDateParameter("date1") );
            java.sql.Date date2 = TimeUtils.convertDateToSqlDate( getDateParameter("date2") );

            // A missing class_id binds a null name into the lookup, which matches no row, so
            // classId stays 0.
            String clazz = getParameter("class_id", null);
            String comment = getParameter("comment", "");
            int status = getIntParameter("status", 0);
            int prior = getIntParameter("prior", 1);
            String params = getParameter("params", "");
            String moduleId = getParameter( "module_id", null );

            PreparedStatement ps = null;
            String query;

            // When the class name has no row in scheduled_class, classId stays 0 and the task is
            // still saved with the name in the class column.
            int classId = 0;
            query = "SELECT id FROM scheduled_class WHERE class=?";
            PreparedStatement classPs = con.prepareStatement( query );
            classPs.setString( 1, clazz );
            ResultSet rs = classPs.executeQuery();

            if( rs.next() )
                classId = rs.getInt( "id" );
            rs.close();
            classPs.close();

            // Any id other than "new" is bound as text in the WHERE clause. An id with no matching
            // row updates nothing, and no error is raised.
            if( "new".equals( id ) )
            {
                query = "INSERT INTO scheduled_tasks ( mm, dm, dw, hh, min, date1, date2, status, class_id, " +
                        "class, module_id, prior, comment, params ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";
                ps = con.prepareStatement( query );
            }
            else
            {
                query = "UPDATE scheduled_tasks set mm=?, dm=?, dw=?, hh=?, min=?, date1=?, date2=?, status=?, " +
                        "class_id=?, class=?, module_id=?, prior=?, comment=?, params=? WHERE id=?";
                ps = con.prepareStatement( query );
                // Binding parameter 15 before the others is allowed because indexes are set
                // independently. The shared block below fills 1 to 14 for both queries.
                ps.setString( 15, id );
            }

            if( ps != null )
            {
                ps.setLong( 1, mm );
                ps.setLong( 2, dm );
                ps.setLong( 3, dw );
                ps.setLong( 4, hh );
                ps.setLong( 5, min );
                ps.setDate( 6, date1 );
                ps.setDate( 7, date2 );
                ps.setInt( 8, status );
                ps.setInt( 9, classId );
                ps.setString( 10, clazz );
                ps.setString( 11, moduleId );
                ps.setInt( 12, prior );
                ps.setString( 13, comment );
                ps.setString( 14, params );

                ps.executeUpdate();
                ps.close();
            }

            // The reload event goes straight to EventProcessor, not through
            // context.publishAfterCommit as in ActionUpdateGroupActions.
            EventProcessor.getInstance().publish( new ScheduledTaskReloadEvent() );
        }
    }
}
