/*
 * Lists every NAS in the module's nas_ table and writes each one twice. One copy goes into a
 * six-column display table; the other is an id/title item in nas_list for a selection list. A
 * single query and one pass over its rows fill both outputs, so both keep the same identifier
 * order.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.common.IPUtils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.call.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Получение списка NAS.
 */
public class ActionNASList extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int mid = getIntParameter( "mid", -1 );

        // A missing mid defaults to -1 and the action returns with no elements added; a mid of 0
        // passes.
        if( mid < 0 )
            return;
        
        // nas_list is created before table, so it comes first under rootNode.
        Element list = createElement(rootNode, "nas_list");

        // -------------------------------- список NAS ---------------------------------

        Element table = createElement( rootNode, "table" );
        Element data = createElement( table, "data" );

        // The table name is built from mid, so each module reads its own nas_ table.
        String query  = new StringBuilder("SELECT id, identifier, ipaddr, type, comment, date1, date2 FROM nas_").append(mid).append(" ORDER BY identifier").toString();
        PreparedStatement ps = con.prepareStatement( query );
        ResultSet rs = ps.executeQuery();
        while( rs.next() )
        {
            Element element = createElement( data, "row" );

            // The display columns follow a different order from the SELECT. Comment (column 5)
            // comes last as f5, after the period f4 built from date1 and date2.
            element.setAttribute( "f0", rs.getString( 1 ) );
            element.setAttribute( "f1", rs.getString( 2 ) );
            element.setAttribute( "f2", IPUtils.convertLongIpToString( rs.getLong( 3 ) ) );
            // Type 2 is shown as TACACS; every other value, including 0, is shown as RADIUS.
            element.setAttribute( "f3", rs.getInt( 4 ) == 2 ? "TACACS" : "RADIUS" );
            element.setAttribute( "f4", TimeUtils.formatPeriod( rs.getDate( 6 ), rs.getDate( 7 ) ) );
            element.setAttribute( "f5", rs.getString( 5 ) );
            
            Element item = createElement(list, "item");
            item.setAttribute("id", rs.getString( 1 ));
            // The title is "identifier (comment)"; for example, identifier core1 with comment main
            // gives "core1 (main)". A null identifier or comment appears as the text null.
            item.setAttribute("title", new StringBuilder(String.valueOf(rs.getString( 2 )) ).append(" (").append(rs.getString( 5 )).append(")").toString());
        }
        rs.close();
        ps.close();
    }
}
