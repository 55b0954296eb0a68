/*
 * Keeps queued RunTask objects as Java-serialized bytes in scheduled_task_run. addTask inserts a
 * row, getNextTask takes one unexecuted row, deserializes it and marks it executed, and removeTask
 * deletes it once RunTask has run. Other methods read or clear scheduled_periodic_run and load
 * active schedule definitions from scheduled_tasks as TaskData. All work goes through the
 * connection given to the constructor, which no method here closes.
 */
package seltevo.billing.server.task.bean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.task.server.SchedulerUtils;
import ru.seltevo.bgbilling.kernel.task.server.bean.TaskData;

public class RunTaskDataManager
{
    private static final Logger log = Logger.getLogger( RunTaskDataManager.class );

    /** таблица текущих выполняемых задач */
    private static final String QUEUE_TABLE = "scheduled_task_run";
    /** таблица текущих периодических задач */
    private static final String PERIODIC_RUN_TABLE = "scheduled_periodic_run";

    /**
     * Owned by the caller, who also closes it, as RunTask does through ServerUtils.
     */
    private Connection con;

    public RunTaskDataManager(Connection con)
    {
        this.con = con;
    }

    /**
     * Помещение задачи в очередь.
     * 
     * @param task Задача.
     */
    public void addTask( RunTask task )
    {
        try
        {
            // Only non-transient fields are serialized, so the stored bytes carry queueId and
            // subclass state but not setup or log; the buffer starts at 6000 bytes and grows as
            // needed.
            ByteArrayOutputStream bos = new ByteArrayOutputStream( 6000 );
            ObjectOutputStream oos = new ObjectOutputStream( bos );
            oos.writeObject( task );
            PreparedStatement ps = con.prepareStatement( "INSERT INTO " + QUEUE_TABLE + " (data, description) VALUES (?,?)" );
            ps.setBytes( 1, bos.toByteArray() );
            // The description is fetched separately, so a failing getDescription is only logged
            // and the row is still inserted with an empty description.
            String description = "";
            try
            {
                description = task.getDescription();
            }
            catch( Throwable e )
            {
                log.error( e.getMessage(), e );
            }
            ps.setString( 2, description );
            ps.executeUpdate();
            ps.close();
        }
        catch( Exception e )
        {
            // Any serialization or SQL failure is printed and swallowed, so the caller cannot tell
            // whether the task was queued.
            e.printStackTrace();
        }
    }

    /**
     * Удаление задачи из очереди.
     * 
     * @param id Идентификатор задачи.
     */
    @Deprecated
    public void removeTask( int id )
        throws SQLException
    {
        // Deletes at most the one row with this id; an unknown id changes nothing.
        PreparedStatement ps = con.prepareStatement( "DELETE FROM " + QUEUE_TABLE + " WHERE id=?" );
        ps.setInt( 1, id );
        ps.executeUpdate();
        ps.close();
    }

    /**
     * Список выполняющихся в данный момент задач.
     * 
     * @return Список выполняющихся задач.
     */
    @Deprecated
    public List<PeriodicTaskRun> getCurrentPeriodic()
    {
        List<PeriodicTaskRun> result = new ArrayList<PeriodicTaskRun>();
        try
        {
            String query = "SELECT id, description, amount FROM " + PERIODIC_RUN_TABLE + " WHERE amount>0";
            PreparedStatement ps = con.prepareStatement( query );
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
                PeriodicTaskRun ptr = new PeriodicTaskRun();
                ptr.id = rs.getInt( 1 );
                ptr.description = rs.getString( 2 );
                ptr.amount = rs.getInt( 3 );
                result.add( ptr );
            }
            rs.close();
            ps.close();

            return result;
        }
        catch( Exception ex )
        {
            // On failure the rows read so far are still returned.
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Количество оставшихся задач.
     * 
     * @return Количество задач.
     */
    public int getTaskCount()
    {
        int result = 0;
        try
        {
            PreparedStatement ps = con.prepareStatement( "SELECT COUNT(*) FROM " + QUEUE_TABLE );
            ResultSet rs = ps.executeQuery();
            if( rs.next() )
            {
                // Zero is returned both for an empty queue and when the query fails.
                result = rs.getInt( 1 );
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
     * Запрос всех задач в очереди.
     * 
     * @return Список задач.
     */
    @Deprecated
    public List<RunTaskBean> getTasks()
    {
        List<RunTaskBean> result = new ArrayList<RunTaskBean>();
        try
        {
            // Sorted by executed value, then id, so with values 0 and 1 pending tasks are listed
            // before running ones.
            PreparedStatement ps = con.prepareStatement( "SELECT id, description, executed, start_time FROM " + QUEUE_TABLE + " ORDER BY executed, id" );
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
                RunTaskBean rtb = new RunTaskBean();
                rtb.setId( rs.getInt( 1 ) );
                rtb.setDescription( rs.getString( 2 ) );
                // The executed column is compared as a string, so only a value reading exactly "1"
                // counts as executed.
                rtb.setExecuted( "1".equals( rs.getString( 3 ) ) );
                rtb.setStartTime( rs.getTimestamp( 4 ) );
                result.add( rtb );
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
     * Получение следующей задачи с отметкой её как запущенной.
     * 
     * @return Следующая задача.
     * @throws SQLException In case of any SQL Exception
     */
    public RunTask getNextTask()
        throws SQLException
    {
        RunTask result = null;
        int id = -1;
        // Takes the unexecuted row with the highest id, so the most recently queued pending task
        // comes first.
        PreparedStatement ps = con.prepareStatement( "SELECT * FROM " + QUEUE_TABLE + " WHERE executed=0 ORDER BY id DESC LIMIT 1" );
        ResultSet rs = ps.executeQuery();
        if( rs.next() )
        {
            id = rs.getInt( "id" );

            final byte[] data = rs.getBytes( "data" );
            try
            {
                final ObjectInputStream inputStream = new ObjectInputStream( new ByteArrayInputStream( data ) );
                // readObject leaves transient fields null, so the caller must call init before
                // run; any failure, such as an unknown class or a failed cast, is logged and
                // leaves result null while id keeps the row's id.
                result = (RunTask)inputStream.readObject();
                result.setQueueId( id );
            }
            catch( Exception e )
            {
                log.error( "error read task from DB", e );
            }
        }
        rs.close();
        ps.close();
        // A read task is marked executed with its start time so later calls skip it; a row that
        // was found but could not be read is deleted instead, because with executed still 0 every
        // later call would select it again.
        if( result != null )
        {
            ps = con.prepareStatement( "UPDATE " + QUEUE_TABLE + " SET executed=1, start_time=NOW() WHERE id=?" );
            ps.setInt( 1, result.getQueueId() );
            ps.executeUpdate();
            ps.close();
        }
        else if( id > 0 )
        {
            // задачу не удалось прочитать - убираем её из очереди
            removeTask( id );
        }
        // Null means there was no pending row or its row could not be read.
        return result;
    }

    /**
     * Очистка таблицы периодических задач.
     * 
     * @throws SQLException In case of any SQL Exception
     */
    public void clearCurrentPeriodic()
        throws SQLException
    {
        PreparedStatement ps = con.prepareStatement( "DELETE FROM " + PERIODIC_RUN_TABLE );
        ps.executeUpdate();
        ps.close();
    }

    /**
     * Возвращает параметры всех активных периодических заданий
     */
    public List<TaskData> getTaskDataForReload()
        throws SQLException, BGException
    {
        List<TaskData> list = new ArrayList<TaskData>();
        Date now = new Date();

        // Active definitions have status 1 and an optional date1..date2 range containing the
        // current date; both placeholders receive the same java.sql.Date built from the current
        // time.
        String query = "SELECT st.id, st.mm, st.dm, st.dw, st.hh, st.min, st.prior," + " st.class_id, st.class, sc.class, st.module_id, st.params" + " FROM scheduled_tasks AS st" + " LEFT JOIN scheduled_class AS sc ON st.class_id=sc.id" + " WHERE ( date1 is null or date1 <= ? ) && ( date2 is null or date2 >= ? ) AND status=1";
        PreparedStatement ps = con.prepareStatement( query );

        ps.setDate( 1, new java.sql.Date( now.getTime() ) );
        ps.setDate( 2, new java.sql.Date( now.getTime() ) );

        ResultSet rs = ps.executeQuery();
        String taskParams;
        String className, mid;
        while( rs.next() )
        {
            // A class name set on the task row itself wins; otherwise the class linked through
            // class_id is used, and with the LEFT JOIN both may be null.
            className = rs.getString( "st.class" ) != null ? rs.getString( "st.class" ) : rs.getString( "sc.class" );
            mid = rs.getString( "st.module_id" );
            taskParams = rs.getString( "st.params" );

            // Rows that SchedulerUtils.checkExistModule rejects for their module, class and params
            // are skipped.
            if( SchedulerUtils.checkExistModule( mid, className, taskParams ) )
            {
                // The constructor receives mm, dm, hh, dw, then min, an order that differs from
                // the SELECT list; min is read as a long.
                TaskData td = new TaskData( rs.getInt( "st.mm" ), rs.getInt( "st.dm" ), rs.getInt( "st.hh" ), rs.getInt( "st.dw" ), rs.getLong( "st.min" ) );

                td.setClassName( className );
                td.setModuleId( mid );
                td.setPriority( rs.getInt( "st.prior" ) );
                td.setId( rs.getInt( "st.id" ) );
                td.setParams( taskParams );

                list.add( td );
            }
        }

        rs.close();
        ps.close();

        return list;
    }

    /**
     * Задание, отмеченное для отработки.
     */
    @Deprecated
    public class PeriodicTaskRun
    {
        public int id;
        public String description;
        public int amount;
    }
}
