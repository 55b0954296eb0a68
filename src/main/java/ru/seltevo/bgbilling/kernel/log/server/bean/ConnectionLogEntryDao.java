/*
 * Stores and reads connection log entries in one table per month, whose name is built from the
 * entry time and the module id. Inserts create a missing month table on first use and keep one
 * prepared INSERT for the most recent table, so consecutive entries of the same month reuse it.
 * Response coordinates can be patched onto a stored row later, and lookups either scan every month
 * table a time range touches or read one row by id. recycle() drops the cached statement, so the
 * next insert prepares it again.
 */
package ru.seltevo.bgbilling.kernel.log.server.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.log.common.bean.ConnectionLogEntry;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.worker.Recyclable;

public class ConnectionLogEntryDao
        implements Recyclable
{
    private static final Logger logger = Logger.getLogger( ConnectionLogEntryDao.class );

    private final ConnectionSet connectionSet;
    /**
     * Passed to every table-name call, so each module id gets its own set of monthly tables.
     */
    private final int mid;

    /**
     * Kept in step with updatePS: the statement is reused only while the next entry maps to this
     * same table name.
     */
    private String updateLastTableName;
    private PreparedStatement updatePS;

    public ConnectionLogEntryDao( ConnectionSet connectionSet, int mid )
    {
        this.connectionSet = connectionSet;
        this.mid = mid;
    }

    /**
     * Column names must match those created in updateImpl; the "type" column maps to logType.
     */
    protected ConnectionLogEntry getFromRS( ResultSet rs )
            throws SQLException, BGException
    {
        ConnectionLogEntry result = new ConnectionLogEntry();
        result.setId( rs.getInt( "id" ) );
        result.setApplicationId( rs.getInt( "applicationId" ) );
        result.setDeviceId( rs.getInt( "deviceId" ) );
        result.setDevicePort( rs.getInt( "devicePort" ) );
        result.setConnectionId( rs.getLong( "connectionId" ) );
        result.setTime( TimeUtils.convertTimestampToDate( rs.getTimestamp( "time" ) ) );
        result.setAcctSessId( rs.getString( "acctSessId" ) );
        result.setLogType( rs.getInt( "type" ) );
        result.setRequestDataLogId( rs.getInt( "requestDataLogId" ) );
        result.setRequestChunkId( rs.getInt( "requestChunkId" ) );
        result.setRequestPosition( rs.getInt( "requestPosition" ) );
        result.setResponseDataLogId( rs.getInt( "responseDataLogId" ) );
        result.setResponseChunkId( rs.getInt( "responseChunkId" ) );
        result.setResponsePosition( rs.getInt( "responsePosition" ) );
        return result;
    }

    /**
     * Same as updateImpl, except that a SQLException is wrapped in a BGException.
     */
    public void update( ConnectionLogEntry entry )
            throws BGException
    {
        try
        {
            updateImpl( entry );
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * On return, entry carries the id the database generated for the new row.
     */
    protected void updateImpl( ConnectionLogEntry entry )
            throws BGException, SQLException
    {
        PreparedStatement ps;
        Date time = entry.getTime();
        String tableName = ServerUtils.getModuleMonthTableName( "connection_log_entry", time, mid );
        // Entries from the same month reuse the prepared INSERT. Entries that alternate between
        // two months re-prepare it on each switch.
        if( tableName.equals( updateLastTableName ) )
        {
            ps = updatePS;
        }
        else
        {
            // The table name is passed when asking for the connection, and every later statement
            // for this table runs on that connection.
            Connection con = connectionSet.getTrashConnection( tableName, 1 );
            if( !ServerUtils.tableExists( con, tableName ) )
            {
                Statement stmt = con.createStatement();
                stmt.executeUpdate( "CREATE TABLE " + tableName + " (" +
                                " `id` int(11) NOT NULL auto_increment," +
                                "  `applicationId` INT  NOT NULL," +
                                "  `deviceId` INT  NOT NULL," +
                                "  `devicePort` INT  NOT NULL," +
                                "  `connectionId` BIGINT  NOT NULL," +
                                "  `time` DATETIME  NOT NULL," +
                                "  `acctSessId` VARCHAR(50)  NOT NULL," +
                                "  `type` INT  NOT NULL," +
                                "  `requestDataLogId` INT  NOT NULL," +
                                "  `requestChunkId` INT  NOT NULL," +
                                "  `requestPosition` INT  NOT NULL," +
                                "  `responseDataLogId` INT  NOT NULL," +
                                "  `responseChunkId` INT  NOT NULL," +
                                "  `responsePosition` INT  NOT NULL," +
                                " KEY `id`  (`id`)," +
                                " KEY `app-dev-con`(`applicationId`, `deviceId`, `time`, `devicePort`, `acctSessId`)" +
                                ")" + "/*!50100 PARTITION BY HASH( deviceId ) PARTITIONS 8*/" );
                stmt.close();
            }
            // The old statement belongs to a different table, so it is closed before the reference
            // is replaced.
            if( updatePS != null )
            {
                updatePS.close();
            }
            // RETURN_GENERATED_KEYS lets lastInsertId read the auto_increment id after
            // executeUpdate.
            ps = updatePS = con.prepareStatement(
                    "INSERT INTO " + tableName +
                            " (applicationId, deviceId, devicePort, connectionId, time, acctSessId, type, " +
                            "requestDataLogId, requestChunkId, requestPosition, responseDataLogId, responseChunkId, responsePosition) " +
                            "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    Statement.RETURN_GENERATED_KEYS );
            updateLastTableName = tableName;
        }
        ps.setInt( 1, entry.getApplicationId() );
        ps.setInt( 2, entry.getDeviceId() );
        ps.setInt( 3, entry.getDevicePort() );
        ps.setLong( 4, entry.getConnectionId() );
        ps.setTimestamp( 5, TimeUtils.convertDateToTimestamp( entry.getTime() ) );
        ps.setString( 6, entry.getAcctSessId() );
        ps.setInt( 7, entry.getLogType() );
        ps.setInt( 8, entry.getRequestDataLogId() );
        ps.setInt( 9, entry.getRequestChunkId() );
        ps.setInt( 10, entry.getRequestPosition() );
        ps.setInt( 11, entry.getResponseDataLogId() );
        ps.setInt( 12, entry.getResponseChunkId() );
        ps.setInt( 13, entry.getResponsePosition() );
        ps.executeUpdate();
        entry.setId( ServerUtils.lastInsertId( ps ) );
    }

    /**
     * coords needs at least three elements: data log id, chunk id and position. Time must fall in
     * the same month as the stored entry so the right table is found. Unlike update, SQLExceptions
     * reach the caller unwrapped.
     */
    public void updateResponseCoords( Date time, int deviceId, int id, int[] coords )
            throws BGException, SQLException
    {
        String tableName = ServerUtils.getModuleMonthTableName( "connection_log_entry", time, mid );
        Connection con = connectionSet.getTrashConnection( tableName, 1 );
        // A missing month table means there is nothing to update, so the call returns without
        // error.
        if( !ServerUtils.tableExists( con, tableName ) )
        {
            return;
        }
        // deviceId is the table's partition key and the id column is only a plain KEY, so both are
        // given to pick out the row.
        PreparedStatement ps = con.prepareStatement(
                "UPDATE " + tableName +
                        " SET responseDataLogId=?, responseChunkId=?, responsePosition=? WHERE deviceId=? AND id=?" );
        ps.setInt( 1, coords[0] );
        ps.setInt( 2, coords[1] );
        ps.setInt( 3, coords[2] );
        ps.setInt( 4, deviceId );
        ps.setInt( 5, id );
        ps.executeUpdate();
        ps.close();
    }

    /**
     * Rows match in two ways. An access request for the device that matches the port or the
     * session id and lies in [timeFrom-3s, timeFrom]. Or any entry for the device with the
     * connection id in [timeFrom-3s, timeTo+3s]. Example: timeFrom 10:00:00 and timeTo 10:05:00
     * give 09:59:57–10:00:00 for the first branch and 09:59:57–10:05:03 for the second.
     */
    public List<ConnectionLogEntry> list( Date timeFrom, Date timeTo, int deviceId, int devicePort, String acctSessId, long connectionId )
            throws BGException
    {
        List<ConnectionLogEntry> result = new ArrayList<ConnectionLogEntry>();
        try
        {
            Calendar calendar = new GregorianCalendar();
            if( timeTo == null )
            {
                // With no upper bound the range ends now, with no 3-second margin added.
                timeTo = new Date();
            }
            else
            {
                calendar.setTime( timeTo );
                calendar.add( Calendar.SECOND, +3 );
                timeTo = calendar.getTime();
            }

            // calendar is reused here, so from now on it starts from the margin time, not timeTo.
            calendar.setTime( timeFrom );
            calendar.add( Calendar.SECOND, -3 );
            Date timeFromMargin = calendar.getTime();

            // перебор помесячных таблиц от месяца timeFrom до timeTo
            TimeUtils.clear_HOUR_MIN_MIL_SEC( calendar );
            // With the time fields cleared and the day set to 1, calendar points to the start of
            // timeFromMargin's month. If timeFrom is 00:00:01 on the first of a month, the margin
            // falls in the previous month, and that month's table is read as well.
            calendar.set( Calendar.DATE, 1 );
            // The loop runs while the month start is not after timeTo, so a range that starts in
            // one month and ends two months later reads three tables.
            while( !calendar.getTime().after( timeTo ) )
            {
                String tableName = ServerUtils.getModuleMonthTableName( "connection_log_entry", calendar.getTime(), mid );

                Connection con = connectionSet.getTrashConnection(tableName, 2);
                // Months with no table are skipped, and results from all visited months are
                // appended in month order.
                if(ServerUtils.tableExists( con, tableName ))
                {
                    PreparedStatement ps = con.prepareStatement("SELECT * FROM "+tableName+
                                                                        " WHERE deviceId=? AND ((time>=? AND time<=? AND (devicePort=? OR acctSessId=?) AND type=?) OR (time>=? AND time<=? AND connectionId=?))" );
                    ps.setInt(1, deviceId);
                    ps.setTimestamp(2,  TimeUtils.convertDateToTimestamp(timeFromMargin) );
                    ps.setTimestamp(3,  TimeUtils.convertDateToTimestamp(timeFrom) );
                    ps.setInt(4, devicePort);
                    ps.setString(5, acctSessId);
                    ps.setInt(6, ConnectionLogEntry.TYPE_RADIUS_ACCESS_REQUEST);
                    ps.setTimestamp(7,  TimeUtils.convertDateToTimestamp(timeFromMargin));
                    ps.setTimestamp(8,  TimeUtils.convertDateToTimestamp(timeTo) );
                    ps.setLong(9, connectionId);
                    ResultSet rs = ps.executeQuery();

                    while(rs.next())
                    {
                        result.add(getFromRS(rs));
                    }

                    rs.close();
                    ps.close();
                }

                calendar.add( Calendar.MONTH, +1 );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return result;
    }

    /**
     * Returns null when no row has this id. The month table is not checked for existence, so a
     * missing table causes a SQLException, which is rethrown as a BGException.
     */
    public ConnectionLogEntry get( Date date, int id )
            throws BGException
    {
        ConnectionLogEntry result = null;
        try
        {
            String tableName = ServerUtils.getModuleMonthTableName( "connection_log_entry", date, mid );

            Connection con = connectionSet.getTrashConnection(tableName, 2);
            PreparedStatement ps =
                    con.prepareStatement( "SELECT * FROM " + tableName + " WHERE id=?" );
            ps.setInt( 1, id );
            ResultSet rs = ps.executeQuery();
            // If several rows share the id, the last one read is returned.
            while( rs.next() )
            {
                result = getFromRS( rs );
            }
            rs.close();
            ps.close();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return result;
    }

    @Override
    public void recycle()
    {
        // Clearing the name forces the next updateImpl to prepare a fresh statement, even for the
        // same table.
        updateLastTableName = null;
        if( updatePS != null )
        {
            try
            {
                updatePS.close();
            }
            catch( SQLException e )
            {
                // A close failure is only logged, so recycle never throws and the reference is
                // still cleared.
                logger.error( e.getMessage(), e );
            }
            updatePS = null;
        }
    }
}
