/*
 * Builds the detail view of one NAS from three queries on module-specific tables. The first reads
 * the NAS's own properties and script, and fills commonConfigSet from its common_config_id column.
 * The second lists the configuration uploads bound to this NAS. The third lists the shared uploads
 * (nas_id 0) and uses commonConfigSet to flag the ones this NAS uses. The flag depends on the
 * first query having run, so these blocks must stay in this order.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.common.IPUtils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.call.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.Utils;

/**
 * Дополнительная информация о выбраном NAS сервере.
 */
public class ActionNasInfo extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter( "id", -1 );
        int mid = getIntParameter( "mid", -1 );

        // Both id and mid are required; if either is missing, no element is added.
        if( id < 0 || mid < 0 )
            return;

        // Stays null when no NAS row matches id, and then every shared upload below is flagged
        // "0".
        Set<Integer> commonConfigSet = null;
        
        // -------------------------------- информация о NAS ---------------------------------

        Element nas = createElement( rootNode, "nas" );

        String query = new StringBuilder("SELECT * FROM nas_").append(mid).append(" WHERE id=?").toString();

        PreparedStatement ps = con.prepareStatement( query );
        ps.setInt( 1, id );
        ResultSet rs = ps.executeQuery();

        // With more than one matching row, the attributes and commonConfigSet keep the last row's
        // values, while a script element is added for each row.
        while( rs.next() )
        {
            nas.setAttribute( "title", rs.getString( "identifier" ) );
            nas.setAttribute( "secret", rs.getString( "secret" ) );
            nas.setAttribute( "addr", IPUtils.convertLongIpToString( rs.getLong( "ipaddr" ) ) );
            nas.setAttribute( "comment", rs.getString( "comment" ) );
            nas.setAttribute( "date1", TimeUtils.formatDate( rs.getDate( "date1" ) ) );
            nas.setAttribute( "date2", TimeUtils.formatDate( rs.getDate( "date2" ) ) );
            nas.setAttribute( "config_id", rs.getString( "config_id" ) );
            nas.setAttribute( "vendor", rs.getString( "vendor" ) );

            // The text column is parsed by Utils.toIntegerSet into integers for the membership
            // test in the shared-upload loop.
            commonConfigSet = Utils.toIntegerSet(rs.getString("common_config_id"));

            Element script = createElement( nas, "script" );
            // stringToLines fills the script element from the stored script text.
            stringToLines( script, rs.getString( "script" ) );
        }
        rs.close();
        ps.close();

        // -------------------------------- список выгрузок ---------------------------------

        Element table = createElement( rootNode, "table" );
        Element data = createElement( table, "data" );

        query = new StringBuilder("SELECT id, dt, title, uid FROM nas_config_").append(mid).append(" WHERE nas_id=? ORDER BY dt desc").toString();
        ps = con.prepareStatement( query );
        ps.setInt( 1, id );
        rs = ps.executeQuery();
        while( rs.next() )
        {
            Element row = createElement( data, "row" );

            row.setAttribute( "f0", rs.getString( 1 ) );
            // f1 is left empty here because in this table it has no meaning; in commonTable the
            // same column carries the "in use" flag.
            row.setAttribute( "f1", "" );
            row.setAttribute( "f2", TimeUtils.formatFullDate( rs.getTimestamp( 2 ) ) );
            row.setAttribute( "f3", rs.getString( 3 ) );
            // The uploading user's name is resolved from uid through UserMap.
            row.setAttribute( "f4", UserMap.getUser(rs.getInt( 4 )).getName() );
       }
        rs.close();
        ps.close();

        //-- список общих выгрузок
        Element commonTable = createElement( rootNode, "commonTable" );
        data = createElement( commonTable, "data" );

        // nas_id=0 selects uploads not tied to any NAS, so this statement needs no bound
        // parameter.
        query = new StringBuilder("SELECT id, dt, title, uid FROM nas_config_").append(mid).append(" WHERE nas_id=0 ORDER BY dt desc").toString();
        ps = con.prepareStatement( query );
        rs = ps.executeQuery();
        while( rs.next() )
        {
            Element row = createElement( data, "row" );
            // The id is boxed so it can be compared with the Integer set. For example, with set
            // {3, 7}, row 7 gets "1" and row 5 gets "0".
            Integer cur_id = rs.getInt( 1);

            row.setAttribute( "f0", rs.getString( 1 ) );
            row.setAttribute( "f1", commonConfigSet != null && commonConfigSet.contains(cur_id)?"1":"0");
            row.setAttribute( "f2", TimeUtils.formatFullDate( rs.getTimestamp( 2 ) ) );
            row.setAttribute( "f3", rs.getString( 3 ) );
            row.setAttribute( "f4", UserMap.getUser(rs.getInt( 4 )).getName() );
       }
        rs.close();
        ps.close();   
    }
}
