/*
 * Abstract base for processing steps. Subclasses implement proccess and getDBProcessIn and reuse
 * helpers that work on monthly tables, whose names end with the yyyyMM of the date handled.
 * clearErrorLog and getInsertErrorLog handle the error log for one date, hour and mid: a caller
 * can clear old errors and then write new ones through the returned statement. markProcessed flags
 * a source's hour in the source_data table that LoadOut.insertSourceData fills.
 */
package seltevo.billing.server.load;

import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.ContractUtils;
import seltevo.billing.server.load.bean.Source;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

public abstract class DefaultDataProcess
{
    /**
     * Gives the yyyyMM suffix of the monthly table names, e.g. any date in March gives the
     * four-digit year followed by 03.
     */
    protected SimpleDateFormat  format          = new SimpleDateFormat( "yyyyMM");
    protected SimpleDateFormat  YYYYMMDD        = new SimpleDateFormat( "yyyyMMdd");
    protected SimpleDateFormat  DDMMYYYY_HHMMSS = new SimpleDateFormat( "dd.MM.yyyy HH:MM:ss");
    protected SimpleDateFormat  hourFormat      = new SimpleDateFormat( "dd-MM-yyyy HH:00:00");

    protected static Logger     logger          = Logger.getLogger( "dataloader");

    protected Setup             setup;

    protected BalanceUtils      _bu;
    protected ContractUtils     _cu;
    
    protected Connection 	con;
    
    public DefaultDataProcess()
    {
    }
    
    public abstract void proccess(ProcessIn in, Connection con);
    
    public abstract DBProcessIn getDBProcessIn(Setup setup, Source source, Calendar loadCal, Connection con);

    /**
     * Очистка таблицы ошибок для текущей модели
     * @param con
     * @param dt
     * @throws SQLException
     */
    protected void clearErrorLog( Connection con, Date dt, int hh, int mid, int sourceId) throws SQLException
    {
        // The table name carries the month of dt, so one delete touches only that month; if that
        // table was never created nothing happens.
        String tableName = "data_log_error_" + format.format( dt);

        if( ServerUtils.tableExists( con, tableName))
        {
            String query = "DELETE FROM " + tableName + " WHERE dt=? AND hh=? AND mid=? ";
            // Tables without source_id lose the rows of every source for this dt, hour and mid;
            // sourceId is an int appended straight into the SQL.
            if( ServerUtils.columnExist( con, tableName, "source_id"))
                query += " AND source_id="+sourceId;
            PreparedStatement psDeleteError = con.prepareStatement( query);
            psDeleteError.setDate( 1, dt);
            psDeleteError.setInt( 2, hh);
            psDeleteError.setInt( 3, mid);
            psDeleteError.executeUpdate();
            psDeleteError.close();
        }
    }

    /**
     * Получить запрос добавления ошибки для текущей модели
     * @param con
     * @param dt
     * @return
     * @throws SQLException
     */
    protected PreparedStatement getInsertErrorLog( Connection con, Date dt, int hh, int mid, int sourceId) throws SQLException
    {
        String tableName = "data_log_error_" + format.format( dt);
        String query = null;

        // Creates the month's table on first use, already with source_id, so the column check
        // below passes for it.
        if( !ServerUtils.tableExists( con, tableName))
        {
            query = "CREATE TABLE IF NOT EXISTS "+tableName+"( "+
                    "id int(11) NOT NULL auto_increment, "+
                    "dt date NOT NULL default '0000-00-00', "+
                    "hh tinyint(4) NOT NULL default 0, "+
                    "mid int(11) NOT NULL default 0, "+
                    "source_id int(11) NOT NULL default 0, "+
                    "msg_title varchar(100) NOT NULL default '', "+
                    "msg_data text NOT NULL, "+
                    "PRIMARY KEY (id), "+
                    "KEY mid_dt_hh_source (mid,dt,hh,source_id) )";

            Statement st = con.createStatement();
            st.executeUpdate( query);
            st.close();
        }

        // Adds source_id to tables made without it; all existing rows get the default 0, and the
        // DELETE then removes exactly those rows.
        if( !ServerUtils.columnExist( con, tableName, "source_id"))
        {
            Statement st = con.createStatement();
            st.executeUpdate( "ALTER TABLE " + tableName+" ADD source_id int(11) NOT NULL default 0");
            st.executeUpdate( "DELETE FROM " + tableName+" WHERE source_id=0");
            st.close();
        }

        // Parameters 1-3 and 6 are bound once here; the caller sets 4 (msg_title) and 5 (msg_data)
        // for each error, executes, and closes the statement.
        query = "INSERT INTO " + tableName + " (dt, hh, mid, msg_title, msg_data, source_id) VALUES ( ?, ?, ?, ?, ?, ? )";
        PreparedStatement psInsertError = con.prepareStatement( query);
        psInsertError.setDate( 1, dt);
        psInsertError.setInt( 2, hh);
        psInsertError.setInt( 3, mid);
        psInsertError.setInt( 6, sourceId);

        return psInsertError;
    }

    protected void markProcessed(Timestamp time, int source, Connection con)
       throws SQLException
    {
        // Timestamp is a Date, so the same yyyyMM format selects the monthly source_data table;
        // without that table nothing is marked.
        String tableName = "source_data_" + format.format(time);

        if (ServerUtils.tableExists(con, tableName))
        {
            // Bitwise OR sets bit 1 and keeps the other bits of process, e.g. 2 becomes 3 and 1
            // stays 1.
            String query = "UPDATE "+tableName+" SET process=process | 1 WHERE dt=? AND source_id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setTimestamp(1, time);
            ps.setInt(2, source);
            // No row for this source and hour yet: insert one with process already 1, and size and
            // modtime take the column defaults.
            if (ps.executeUpdate() == 0)
            {
                ps.close();
                query = "INSERT INTO "+tableName+" ( source_id, dt, process ) VALUES ( ?, ?, 1 )";
                ps = con.prepareStatement(query);
                ps.setInt(1, source);
                ps.setTimestamp(2, time);
                ps.executeUpdate();
            }
            ps.close();
        }
    }
}
