/*
 * Lists one page of the web request log for a period as XML rows, plus the total record count for
 * paging. Request parameters become one WHERE clause: date bounds, a LIKE filter on the query text
 * and an optional contract id list. That clause is shared by the page query and the later COUNT
 * query. The month of the period start picks the table: a per-month table joined to contract and
 * module titles is tried first, then a second table name that already holds those titles. If
 * neither exists, the table and data elements stay empty and no page attributes are set.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ActionConType;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

/**
 * Постраничный вывод журнала веб-запросов за период.
 */
@ActionConType(2)
public class ActionWebQueryLogTable extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        Period period = getPeriod();
        String cidList = getParameter("contracts");
        // The filter text is wrapped in % so it matches anywhere in the logged query; an absent
        // parameter gives %% which matches any query text.
        String queryFilter = "%" + getParameter("query_filter", "") + "%";
        
        StringBuffer filterString = new StringBuffer( );
        filterString.append( " WHERE dtime>='" );
        filterString.append(TimeUtils.formatSQLDate( period.getDateFrom() ));
        filterString.append("' AND dtime<'");
        // The upper bound is the day after dateTo and is exclusive, so all of the last day is
        // included; a period ending on the 15th stops before the 16th.
        filterString.append(TimeUtils.formatSQLDate( TimeUtils.getNextDay(TimeUtils.convertDateToCalendar(period.getDateTo())) ));
        filterString.append("' ");
        // This is the clause's only placeholder, so both the page query and the COUNT query bind
        // the filter at index 1.
        filterString.append( " AND query LIKE ?" );
        if( Utils.notEmptyString(cidList)) {
            // only numeric contract ids go into the query
            StringBuilder ids = new StringBuilder();
            for( String cid : cidList.split( "," ) ) {
                // Non-numeric ids become 0, so the list '12, x ,7' yields IN ( 12,0,7 ).
                ids.append( ids.length() > 0 ? "," : "" ).append( Utils.parseInt( cid.trim(), 0 ) );
            }
			filterString.append( " AND cid IN ( " ).append( ids ).append( " ) " );
        }

        Page page = getPage();
        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        String tableName = "web_query_log_" + TimeUtils.format(period.getDateFrom(), "MMyyyy" );
        String tableName2 = ServerUtils.getMonthTableName("web_query_log", period.getDateFrom() );
        PreparedStatement ps = null;
        ResultSet rs = null;
        boolean ok = false;

        // This table is tried first. Its rows carry ids, so contract and module titles come from
        // left joins, which keep rows whose contract or module is missing.
        if( ServerUtils.tableExists(conSlave, tableName) ) {
            StringBuffer query = new StringBuffer( );
            query.setLength(0);
            query.append( "SELECT log.dtime, contract.title, log.ip, " );
            query.append( "module.title, log.query " );
            query.append( "FROM " ).append( tableName ).append( " AS log " );
            query.append( " LEFT JOIN contract ON log.cid=contract.id " );
            query.append( " LEFT JOIN module ON log.mid=module.id " );
            query.append( filterString );
            query.append( " ORDER BY dtime " );
            query.append( " LIMIT ?, ?" );
            ps = conSlave.prepareStatement( query.toString() );
    		ps.setString(1, queryFilter );
            // LIMIT offset: page 3 of size 25 skips (3-1)*25 = 50 rows.
            ps.setInt( 2, (page.getPageIndex()-1) * page.getPageSize() );
            ps.setInt( 3, page.getPageSize() );
            rs = ps.executeQuery( );
            ok = true;
        } else if( ServerUtils.tableExists(conSlave, tableName2) ) {
            StringBuffer query = new StringBuffer( );
            query.setLength(0);
            query.append( "SELECT dtime, c_title, ip, " );
            query.append( "m_title, query " );
            query.append( "FROM " ).append( tableName2 ).append(" ");
            query.append( filterString );
            query.append( " ORDER BY dtime " );
            query.append( " LIMIT ?, ?" );
            ps = conSlave.prepareStatement( query.toString() );
    		ps.setString(1, queryFilter );
            ps.setInt( 2, (page.getPageIndex()-1) * page.getPageSize() );
            ps.setInt( 3, page.getPageSize() );
            rs = ps.executeQuery( );
            ok = true;
            // The COUNT below reads whichever table was found.
            tableName = tableName2;
        }

        if( ok ) {
	        while (rs.next()) {
	            Element row = createElement(data, "row");

	            String requestQuery = getStringValue( rs.getString( 5 ), "" );
	            row.setAttribute("dtime", TimeUtils.formatFullDate( rs.getTimestamp(1)) );
	            row.setAttribute("contract", getStringValue( rs.getString( 2 ), "" ) );
	            row.setAttribute("ip", rs.getString( 3 ) );
	            // A row with no module title shows ??? rather than an empty value.
	            row.setAttribute("module", getStringValue( rs.getString( 4 ), "???" ) );
	            // Newlines in the stored request are joined with '; ' so the attribute stays on
	            // one line.
	            row.setAttribute("query", requestQuery.replaceAll("\n", "; "));
	        }
	        rs.close();
	        ps.close();
	
	        StringBuffer query = new StringBuffer(400);
	        int records = 0;
	        // Counts all rows matching the same filter, without LIMIT, so the pager knows the full
	        // size.
	        query.append( "SELECT COUNT(*) FROM " ).append( tableName ).append(filterString);
	            
	        ps = conSlave.prepareStatement(query.toString());
	        ps.setString( 1, queryFilter );
	        rs = ps.executeQuery();
	        if (rs.next()) {
	            records = rs.getInt(1);
	        }
	        ps.close();
	
	        page.setRecordCount(records);
	
	        table.setAttribute("allRecord", String.valueOf(records));
	
	        setPageAttribute(table, page);
        }
    }

    /**
     * Returns param unless it is null, in which case defValue is returned; an empty string is kept
     * as is.
     */
    protected String getStringValue( String param, String defValue ) {
        return param != null ? param : defValue;
    }
}
