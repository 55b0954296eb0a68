/*
 * Base for writers that store loaded records through addRecord and keep records about each loaded
 * hour. insertSourceData keeps one row per source and hour in the monthly source_data table,
 * holding the file's size and modification time; DefaultDataProcess.markProcessed later flags that
 * row. addProcessTask clears this task's task_load entry and queues the hour for processing in
 * task_proccess. prepareInsert and finishLoad are empty hooks, and getFileTime and getFileSize
 * return 0 unless overridden.
 */
package seltevo.billing.server.load;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;

public abstract class LoadOut
{
    protected BaseLoader loader;
    protected DefaultServerSetup setup;

    public LoadOut(BaseLoader loader)
    {
        this.loader = loader;
        setup = loader.getSetup();
    }

    public void insertSourceData( Connection con, long size, long lm)
    {
        try
        {
            String source_data = "source_data_" + TimeUtils.format( loader.getHour(), "yyyyMM");
            // Creates the month's table on first use; this method never sets process, so new rows
            // start at 0.
            String query = "CREATE TABLE IF NOT EXISTS "+source_data+" ( " +
                           "source_id int(10) unsigned NOT NULL default '0', " +
                           "dt datetime NOT NULL default '0000-00-00 00:00:00', " +
                           "size bigint(20) NOT NULL default '0', " +
                           "modtime bigint(20) NOT NULL default '0', " +
                           "process tinyint(4) NOT NULL default '0', " +
                           "KEY source_id (source_id,dt) )";

            Statement st = con.createStatement();
            st.execute( query);
            st.close();

            String dateTime = TimeUtils.format( loader.getHour(), "yyyy'-'MM'-'dd HH':00:00'");

            // Updates first and inserts only when no row matched, so reloading an hour overwrites
            // size and modtime instead of adding a second row.
            query = "UPDATE " + source_data + " SET size=?, modtime=? WHERE source_id=? AND dt=?";

            PreparedStatement psUpdateSourceData = con.prepareStatement(query);
            psUpdateSourceData.setLong( 1, size);
            psUpdateSourceData.setLong( 2, lm);
            psUpdateSourceData.setInt( 3, loader.getSource().getId());
            psUpdateSourceData.setString( 4, dateTime);
            if( psUpdateSourceData.executeUpdate() == 0)
            {
                query = "INSERT INTO "+source_data+" ( source_id, dt, size, modtime ) VALUES ( ?, ?, ?, ? )";
                PreparedStatement psInsertSourceData = con.prepareStatement(query);
                psInsertSourceData.setInt( 1, loader.getSource().getId());
                psInsertSourceData.setString( 2, dateTime);
                psInsertSourceData.setLong( 3, size);
                psInsertSourceData.setLong( 4, lm);
                psInsertSourceData.executeUpdate();
                psInsertSourceData.close();
            }
            psUpdateSourceData.close();
        }
        catch( Exception e)
        {
            // Any failure is only printed, so the caller cannot tell whether the row was written.
            e.printStackTrace();
        }
    }

    /**
     * Сбросить кэш нагрузки обработки
     */
    @Deprecated
    public void addProcessTask(Connection con)
    {
        // Same as passing true, so the hour is always queued for processing.
        addProcessTask(con, true);
    }

    public void addProcessTask(Connection con, boolean addProcessTask)
    {
        try
        {
            String dateTime = TimeUtils.format( loader.getHour(), "yyyy'-'MM'-'dd HH':00:00'");

            // Besides this task's own row, this also removes every task_load row whose count is
            // zero or below.
            String query = "DELETE FROM task_load WHERE id=? OR count<=0";
            PreparedStatement psDeleteTaskLoad = con.prepareStatement( query);
            psDeleteTaskLoad.setInt( 1 , loader.getTaskId());
            psDeleteTaskLoad.executeUpdate();
            psDeleteTaskLoad.close();

            if (addProcessTask)
            {
                // Delete then insert keeps one queued entry per mid, hour and source id (param),
                // so loading the same hour twice does not queue it twice.
                query = "DELETE FROM task_proccess WHERE mid=? AND dt=? AND param=?";

                PreparedStatement psDeleteTaskProccess = con.prepareStatement( query);
                psDeleteTaskProccess.setInt( 1 , loader.getSource().getMid());
                psDeleteTaskProccess.setString( 2 , dateTime);
                psDeleteTaskProccess.setInt( 3 , loader.getSource().getId());
                psDeleteTaskProccess.executeUpdate();
                psDeleteTaskProccess.close();

                query = "INSERT INTO task_proccess ( mid, dt, param ) VALUES ( ?, ?, ? )";
                PreparedStatement psInsertTaskProccess = con.prepareStatement( query);
                psInsertTaskProccess.setInt( 1, loader.getSource().getMid());
                psInsertTaskProccess.setString( 2 , dateTime);
                psInsertTaskProccess.setInt( 3 , loader.getSource().getId());
                psInsertTaskProccess.executeUpdate();
                psInsertTaskProccess.close();

            }
        }
        catch( Exception e)
        {
            e.printStackTrace();
        }
    }

    public void prepareInsert(Connection con)
    {
    }

    public abstract void addRecord( Object record);

    public void finishLoad()
    {
    }

    public long getFileTime()
    {
        return 0;
    }

    public long getFileSize()
    {
        return 0;
    }
}
