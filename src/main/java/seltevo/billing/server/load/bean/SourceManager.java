/*
 * Reads and writes rows of the source table over one JDBC connection given at construction, and
 * maps each row to a Source bean. updateSource picks INSERT or UPDATE from the bean's id and
 * writes the generated key back after an insert, so saving the same bean twice updates the row
 * that the first call created. The getSourceList overloads filter by mid and can also filter by a
 * date, a date range, or a type with an id list, and each builds its beans through
 * getSourceFromRs. Every public method except the type-and-id overload prints and swallows
 * exceptions, then returns an empty list, null or nothing.
 */
package seltevo.billing.server.load.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.server.util.ServerUtils;

public class SourceManager
{
    /**
     * Every query here uses this connection and the class never closes it, so its owner must keep
     * it open while the manager is used and close it afterwards.
     */
    private java.sql.Connection con;

    public SourceManager( java.sql.Connection con )
    {
        this.con = con;
    }

    public void updateSource( Source source )
    {
        try
        {
            String query = null;
            PreparedStatement ps = null;

            // An id of zero or below marks a bean not yet stored. Parameters 1 to 9 are bound the
            // same way for both statements, so the column lists of the INSERT and the UPDATE must
            // stay in the same order.
            if( source.getId() <= 0 )
            {
                query = "INSERT INTO source "+
                        "( title, date1, date2, comment, source_type, host_or_dir, user, pswd, config, mid ) "+
                        "VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";
                ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS );
                
                // mid is bound only on insert, so an update never changes the mid of an existing
                // row.
                ps.setInt( 10, source.getMid() );
            }
            else
            {
                query = "UPDATE source set "+
                        "title=?, date1=?, date2=?, comment=?, source_type=?, host_or_dir=?, user=?, pswd=?, config=? "+
                        "WHERE id=?";
                ps = con.prepareStatement( query );
                
                // Here parameter 10 is the WHERE id, while on insert it is mid.
                ps.setInt( 10, source.getId() );                
            }

            ps.setString( 1, source.getTitle() );
            ps.setDate( 2, TimeUtils.convertCalendarToSqlDate( source.getDate1()) );
            ps.setDate( 3, TimeUtils.convertCalendarToSqlDate( source.getDate2()) );
            ps.setString( 4, source.getComment() );
            ps.setInt( 5, source.getType() );
            ps.setString( 6, source.getHostOrDir() );
            ps.setString( 7, source.getUser() );
            ps.setString( 8, source.getPswd() );
            ps.setString( 9, source.getConfig() );

            ps.executeUpdate();

            // The generated key is written back only after an insert. For example, a new bean with
            // id 0 gets the new row's id, so a later call takes the UPDATE branch.
            if( source.getId() <= 0 )
                source.setId( ServerUtils.lastInsertId( ps ) );

            ps.close();
        }

        catch( Exception e )
        {
            // Any failure is only printed and the caller gets no signal. If the exception came
            // before setId, the bean keeps its id of zero or below.
            e.printStackTrace();
        }
    }

    public List<Source> getSourceList( int mid )
    {
        List<Source> result = new ArrayList<Source>();

        try
        {
            // Returns every source of the given mid sorted by title, or an empty list when none
            // match or the query fails.
            String query = "SELECT * FROM source WHERE mid=? ORDER BY title";

            PreparedStatement ps = con.prepareStatement( query );

            ps.setInt( 1, mid );

            ResultSet rs = ps.executeQuery();

            while( rs.next() )
            {
                result.add( getSourceFromRs( rs ) );
            }

            rs.close();
            ps.close();
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }

        return result;
    }
    
    public List<Source> getSourceList( int mid, Date dateFrom, Date dateTo )
    {
        List<Source> result = new ArrayList<Source>();

        try
        {
            int index = 1;
            String query = null;
            ResultSet rs = null;
            PreparedStatement ps = null;

            // Selects sources whose period overlaps the range: date1 strictly before dateTo and
            // date2 on or after dateFrom, with a NULL bound counting as open. For a range of Jan 1
            // to Feb 1, a source starting Feb 1 is left out and one ending Jan 1 is kept.
            query = "SELECT * FROM source WHERE mid=? AND ( isNull(date1) OR date1<? ) AND ( isNull(date2) OR date2>=? ) ORDER BY title";
            ps = con.prepareStatement( query );

            ps.setInt( index++, mid );
            // The second placeholder takes dateTo and the third takes dateFrom, matching the
            // query's order. A null argument throws inside the try, so the method prints it and
            // returns an empty list.
            ps.setDate( index++, new java.sql.Date(dateTo.getTime()) );
            ps.setDate( index++, new java.sql.Date(dateFrom.getTime()) );

            rs = ps.executeQuery();

            while( rs.next() )
            {
                result.add( getSourceFromRs( rs ) );
            }

            rs.close();
            ps.close();
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }

        return result;
    }
    
    public List<Source> getSourceList( int mid, Calendar date )
    {
        List<Source> result = new ArrayList<Source>();

        try
        {
            String query = "SELECT * FROM source WHERE mid=? ";

            // With a null date no date filter is added and every source of the mid is returned.
            // This overload applies no ORDER BY.
            if ( date != null )
                query += "AND (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?)";

            PreparedStatement ps = con.prepareStatement( query );

            ps.setInt( 1, mid );

            if ( date != null )
            {
                // Both placeholders get the same date, so a source matches when date1 <= date <=
                // date2, with both bounds inclusive.
                ps.setDate(2, TimeUtils.convertCalendarToSqlDate(date));
                ps.setDate(3, TimeUtils.convertCalendarToSqlDate(date));
            }

            ResultSet rs = ps.executeQuery();

            while( rs.next() )
            {
                result.add( getSourceFromRs( rs ) );
            }

            rs.close();
            ps.close();
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Unlike the other overloads, SQL errors and bad ids propagate to the caller.
     */
    public List<Source> getSourceList( int mid, int type, Calendar date, String idList ) throws SQLException
    {
        List<Source> result = new ArrayList<Source>();

        // Parsing runs before any SQL, so a malformed list throws SQLException before the database
        // is touched.
        List<Integer> ids = parseIdList( idList );

        StringBuilder queryBuilder = new StringBuilder("SELECT * FROM source WHERE mid=? AND source_type=? AND (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?) AND id IN ( ");
        // One placeholder is added per id, so "3, 7" gives "id IN ( ?,?)". An empty list gives "id
        // IN ( NULL)", which in SQL matches no row, so the result is empty.
        for( int i = 0; i < ids.size(); i++ )
        {
            queryBuilder.append( i > 0 ? ",?" : "?" );
        }
        if( ids.isEmpty() )
        {
            queryBuilder.append( "NULL" );
        }
        String query = queryBuilder.append(")").toString();

        PreparedStatement ps = con.prepareStatement( query );

        ps.setInt( 1, mid );
        ps.setInt( 2, type );
        ps.setDate(3, TimeUtils.convertCalendarToSqlDate(date));
        ps.setDate(4, TimeUtils.convertCalendarToSqlDate(date));
        // Id placeholders start at 5, after the four fixed parameters.
        for( int i = 0; i < ids.size(); i++ )
        {
            ps.setInt( 5 + i, ids.get( i ) );
        }

        ResultSet rs = ps.executeQuery();

        while( rs.next() )
        {
            result.add( getSourceFromRs( rs ) );
        }

        rs.close();
        ps.close();

        return result;
    }

    public Source getSource( int id )
    {
        Source result = null;

        try
        {
            String query = "SELECT * FROM source WHERE id=?";

            PreparedStatement ps = con.prepareStatement( query );

            ps.setInt( 1, id );

            ResultSet rs = ps.executeQuery();

            // Only the first row is read. The method returns null if no row has this id or the
            // query fails.
            if( rs.next() )
            {
                result = getSourceFromRs( rs );
            }

            rs.close();
            ps.close();
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }

        return result;
    }

    public void deleteSource( int id )
    {
        try
        {
            String query = "DELETE FROM source WHERE id=?";

            PreparedStatement ps = con.prepareStatement( query );

            ps.setInt( 1, id );

            // Deleting an id that does not exist affects no rows and raises no error.
            ps.executeUpdate();
            ps.close();
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    private static List<Integer> parseIdList( String idList ) throws SQLException
    {
        List<Integer> ids = new ArrayList<Integer>();
        // A null list yields an empty list, which the caller turns into an IN (NULL) clause.
        if( idList == null )
        {
            return ids;
        }
        for( String token : idList.split( "," ) )
        {
            String value = token.trim();
            // Blank tokens are skipped, so " 1,,2 " gives [1, 2].
            if( value.length() == 0 )
            {
                continue;
            }
            try
            {
                ids.add( Integer.parseInt( value ) );
            }
            catch( NumberFormatException e )
            {
                // A non-numeric token such as "a" aborts the whole list with an SQLException that
                // names the token.
                throw new SQLException( "Invalid id in list: " + value );
            }
        }
        return ids;
    }

    private Source getSourceFromRs( ResultSet rs ) throws SQLException
    {
        Source result = new Source();

        // Columns are read by name, so the column order of SELECT * does not matter.
        result.setId( rs.getInt( "id" ) );
        result.setMid( rs.getInt( "mid" ) );
        result.setTitle( rs.getString( "title" ) );
        result.setComment( rs.getString( "comment" ) );
        result.setType( rs.getInt( "source_type" ) );
        result.setHostOrDir( rs.getString( "host_or_dir" ) );
        result.setUser( rs.getString( "user" ) );
        result.setPswd( rs.getString( "pswd" ) );
        // Dates are turned from java.sql.Date into Calendar through TimeUtils.
        result.setDate1( TimeUtils.convertDateToCalendar( rs.getDate( "date1" ) ) );
        result.setDate2( TimeUtils.convertDateToCalendar( rs.getDate( "date2" ) ) );
        result.setConfig( rs.getString( "config" ) );

        return result;
    }
}
