/*
 * Searches the monthly query log for one date range, optionally filtered by user, contracts and
 * actions, and returns one page of rows. The table name is picked from date1's month alone. The
 * contract ids found in the rows are then looked up in a second query, and each row's raw id is
 * replaced by the contract title.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Page;

public class ActionFindQueryLog
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        // userId -1 means any user, because buildWhereString adds the filter only above -1.
        int userId = getIntParameter( "userId", -1 );
        Date date1 = getDateParameter( "date1", null );
        Date date2 = getDateParameter( "date2", null );

        // Without date1, the calendar stays at the current date, so the current month's table is
        // read.
        Calendar cal1 = new GregorianCalendar();
        if( date1 != null )
        {
            cal1.setTime( date1 );
        }
        int mm = cal1.get(Calendar.MONTH)+1;
        int yy = cal1.get(Calendar.YEAR);

        String actionList = getParameter( "actionList", null );
        String cidList = getParameter( "contractList", null );
        
        Page page = getPage();

        StringBuffer cids = new StringBuffer();
        Map<String, List<Element>> elementsByCid = new HashMap<>();

        Element table = createElement( rootNode, "table" );
        Element data = createElement( table, "data" );

        // The month is zero-padded, so month 3 becomes "03" and month 11 stays "11", giving names
        // of the form query_log_<year>03.
        String tableName = "query_log_" + yy + ((mm < 10) ? "0" : "") + mm;

        StringBuffer query = new StringBuffer();
        // SQL_CALC_FOUND_ROWS is the MySQL feature that lets the total match count, ignoring
        // LIMIT, be read afterwards.
        query.append( "SELECT SQL_CALC_FOUND_ROWS t2.name, t1.ip, t1.dt, t1.query, t1.cid, " );
        query.append( "concat( t1.module, ' + ', t1.action ) FROM " );
        query.append( tableName );
        query.append( " AS t1, user AS t2" );

        // The user_module_action join is added only for action filtering, which the t3.id
        // condition needs. WHERE is written here so that every later condition can start with AND.
        if( actionList != null && actionList.length() > 0 )
        {
            query.append( ", user_module_action AS t3 " );
            query.append( "WHERE t1.action=t3.action AND t1.module=t3.module AND" );
        }
        else
        {
            query.append( " WHERE" );
        }
        query.append( " t1.user=t2.id" );

        buildWhereString( userId, actionList, cidList, query );

        query.append( " ORDER BY t1.dt" );
        // The placeholder order follows buildWhereString's trailing date condition: 1 and 2 are
        // the date bounds, and 3 and 4 are the page offset and size.
        query.append( " LIMIT ?, ?" );

        PreparedStatement ps = con.prepareStatement( query.toString() );
        ps.setDate( 1, TimeUtils.convertDateToSqlDate( date1 ) );
        ps.setDate( 2, TimeUtils.convertDateToSqlDate( date2 ) );
        ps.setInt( 3, page.getPageFirstRecordNumber() );
        ps.setInt( 4, page.getPageSize() );
        ResultSet rs = ps.executeQuery();

        while( rs.next() )
        {
            String cid = rs.getString( 5 );

            String queryStr = rs.getString( 4 );

            StringBuffer queryLine = new StringBuffer();

            if( queryStr != null )
            {
                // Multi-line queries are flattened into one attribute, so lines "A" and "B" become
                // "A; B".
                StringTokenizer st = new StringTokenizer( queryStr, "\n" );

                while( st.hasMoreTokens() )
                {
                    queryLine.append( st.nextToken() );

                    if( st.hasMoreTokens() )
                    {
                        queryLine.append( "; " );
                    }
                }
            }

            Element element = createElement( data, "row" );
            element.setAttribute( "f0", queryLine.toString() );
            element.setAttribute( "f1", rs.getString( 3 ) );
            element.setAttribute( "f2", rs.getString( 1 ) );
            element.setAttribute( "f3", rs.getString( 2 ) );
            element.setAttribute( "f4", cid );
            element.setAttribute( "f5", rs.getString( 6 ) );

            // Only rows with a positive contract id are queued for the title lookup. Each id keys
            // a list because several rows can share one contract, and a repeated id is appended to
            // cids again.
            if( rs.getInt( 5 ) > 0 )
            {
                if( cids.length() > 0 )
                {
                    cids.append( ", " );
                }

                cids.append( cid );

                List<Element> list = elementsByCid.get( cid );

                if( list == null )
                {
                    list = new ArrayList<>();
                    elementsByCid.put( cid, list );
                }

                list.add( element );
            }
        }

        rs.close();
        ps.close();

        // Runs right after the log query is closed and before the contract title lookup.
        page.processFoundRows( con );
        setPageAttribute( table, page );
        table.setAttribute( "allRecord", String.valueOf( page.getRecordCount() ) );

        if( cids.length() > 0 )
        {
            query = new StringBuffer();
            query.append( "SELECT id, title FROM contract WHERE id IN ( " );
            query.append( cids.toString() );
            query.append( " )" );

            ps = con.prepareStatement( query.toString() );
            rs = ps.executeQuery();

            while( rs.next() )
            {
                String contractTitle = rs.getString( 2 );
                List<Element> list = elementsByCid.get( rs.getString( 1 ) );

                for( Element element : list )
                {
                    element.setAttribute( "f4", contractTitle );
                }
            }

            rs.close();
            ps.close();
        }
    }

    /**
     * Appends the optional user, contract and action filters and always ends with the date-range
     * condition. Each clause begins with AND because doAction already wrote the first condition.
     */
    private void buildWhereString( int userId, String actionList, String cidList, StringBuffer query )
    {
        if( userId > -1 )
        {
            query.append( " AND t1.user=" );
            query.append( userId );
        }

        if( cidList != null && cidList.length() > 0 )
        {
            query.append( " AND t1.cid IN ( " );
            query.append( toIdList( cidList ) );
            query.append( " )" );
        }

        if( actionList != null && actionList.length() > 0 )
        {
            query.append( " AND t3.id IN ( " );
            query.append( toIdList( actionList ) );
            query.append( " )" );
        }

        // The upper bound is exclusive and one day past date2, so all of date2 is included. When
        // date1 equals date2, exactly that day is selected.
        query.append( " AND t1.dt>=? AND t1.dt<DATE_ADD( ?, INTERVAL 1 DAY )" );
    }

    // keeps only the numeric entries of a comma-separated id list so it can be put into SQL safely
    private static String toIdList( String list )
    {
        // For example, " 5, x,12" yields "5, 12", and input with no numbers yields an empty
        // string.
        StringBuilder result = new StringBuilder();

        for( String token : list.split( "," ) )
        {
            try
            {
                int value = Integer.parseInt( token.trim() );

                if( result.length() > 0 )
                {
                    result.append( ", " );
                }

                result.append( value );
            }
            catch( NumberFormatException e )
            {
                // skip entries that are not numbers
            }
        }

        return result.toString();
    }
}
