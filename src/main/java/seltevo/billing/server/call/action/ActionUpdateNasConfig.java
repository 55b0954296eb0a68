/*
 * Stores a NAS configuration upload in the module's nas_config_ table. A config_id that is not
 * positive inserts a new record; a positive one rewrites that record. Either way the response gets
 * a config element with the title, the user, the time and the resulting id.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.call.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Сохранение выгрузки конфигурации NAS в БД.
 */
public class ActionUpdateNasConfig extends ActionBase
{
    @Override
    public void doAction() throws SQLException
    {
        int id = getIntParameter("id", 0);
        int config_id = getIntParameter("config_id", 0);
        int mid = getIntParameter("mid", -1);
        String title = getParameter("title");
        String config = getParameter("config");

        // id defaults to 0, so an insert without id is stored with nas_id 0, the value the NAS
        // detail view lists as shared uploads.
        if (mid < 0 || title == null || config == null)
            return;

        PreparedStatement ps;
        String query;

        Element configElement = createElement(rootNode, "config");

        configElement.setAttribute( "title", title );
        configElement.setAttribute( "user", userName );

        // The dt sent back uses JVM time, while the stored dt comes from the database's now(), so
        // the two may differ slightly.
        Date now = new Date();
        Timestamp ts = new Timestamp( now.getTime() );
        
        configElement.setAttribute( "dt", TimeUtils.formatFullDate(ts));

        // For example, config_id 0 or -1 inserts a record, and config_id 12 updates record 12.
        if (config_id <= 0)
        {
            query = new StringBuilder("INSERT INTO nas_config_").append(mid).append(" ")
                    .append( "(nas_id, dt, title, uid, config)" )
                    .append( " VALUES ( ?, now(), ?, ?, ? )" ).toString();

            ps = con.prepareStatement( query );
            ps.setInt( 1, id );
            ps.setString( 2, title );
            ps.setInt( 3, userID.intValue() );
            ps.setString( 4, config );

            ps.executeUpdate();
            ps.close();

            // The new id is read right after the insert on the same connection, so it refers to
            // this row.
            configElement.setAttribute( "id", String.valueOf( ServerUtils.lastInsertId( con ) ));
        }
        else
        {
            // The update leaves nas_id unchanged, so an existing upload stays bound to the NAS it
            // was created for.
            query = new StringBuilder("UPDATE nas_config_").append(mid).append(" SET dt=now(), title=?, uid=?, config=? WHERE id=?").toString();

            ps = con.prepareStatement( query );
            ps.setString( 1, title );
            ps.setInt( 2, userID.intValue() );
            ps.setString( 3, config );
            ps.setInt( 4, config_id );

            ps.executeUpdate();
            ps.close();

            // The id returned is the requested config_id as given.
            configElement.setAttribute( "id", String.valueOf( config_id ));
        }

    }
}
