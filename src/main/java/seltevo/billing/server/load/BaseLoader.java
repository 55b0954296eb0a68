/*
 * Base state and completion step for one loader run. init records the setup, source, hour and task
 * id, and subclasses supply the zip input, the database output and doLoad. finishLoad closes the
 * output, records the source data and can queue processing. setLoadOut must have been called
 * before finishLoad, because finishLoad dereferences loadOut.
 */
package seltevo.billing.server.load;

import seltevo.billing.server.load.bean.Source;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Calendar;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;

public abstract class BaseLoader
{
    protected DefaultServerSetup setup;

    protected Source source;

    protected Calendar hour;

    protected int taskId;

    protected PreparedStatement psInsertLogData;

    /**
     * Logger for logging <br>
     */
    protected static Logger logger = Logger.getLogger( "dataloader" );

    protected LoadOut loadOut;

    protected int recordCount;

    public void init( DefaultServerSetup setup, Source source, Calendar hour, int taskId )
    {
        this.setup = setup;
        this.source = source;
        this.hour = hour;
        this.taskId = taskId;
    }

    public DefaultServerSetup getSetup()
    {
        return setup;
    }

    public Source getSource()
    {
        return source;
    }

    public Calendar getHour()
    {
        return hour;
    }

    public int getTaskId()
    {
        return taskId;
    }

    public void setLoadOut( LoadOut loadOut )
    {
        this.loadOut = loadOut;
    }

    public int getRecordCount()
    {
        return recordCount;
    }

    public abstract ZipLoadIn getZipLoadIn( File file );

    public abstract DBLoadOut getDBLoadOut();

    public abstract void doLoad( Connection con, LoadIn loadIn )
        throws Exception;

    /**
     * Passes addProcessTask as forceProcess as well, so true both adds the process task and forces
     * it, and false adds no task.
     */
    @Deprecated
    public void finishLoad( Connection con, boolean addProcessTask, long time, long size )
    {
        finishLoad( con, addProcessTask, addProcessTask, time, size );
    }

    public void finishLoad( Connection con, boolean addProcessTask, boolean forceProcess, long time, long size )
    {
        loadOut.finishLoad();

        // A zero or negative time or size means the value is taken from loadOut, which is asked
        // only after its own finishLoad has run. Example: finishLoad(con, true, false, 0, 0)
        // stores loadOut's file time and size and adds an unforced task.
        if( time <= 0 ) {
            time = loadOut.getFileTime();
        }

        if( size <= 0 ) {
            size = loadOut.getFileSize();
        }

        loadOut.insertSourceData( con, size, time );

        if( addProcessTask ) {
            loadOut.addProcessTask( con, forceProcess );
        }
    }
}
