/*
 * Base for queued background jobs: an instance is serialized into the queue table, read back with
 * its row id set through setQueueId, then given settings and a logger by init before run executes
 * it. run calls executeTask, deletes the task's queue row and logs the elapsed milliseconds. setup
 * and log are transient, so every deserialized instance needs init before run.
 */
package seltevo.billing.server.task.bean;

import java.sql.Connection;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Задача для выполнения.
 */
public abstract class RunTask
    implements Runnable, java.io.Serializable
{
    /** идентификатор очереди */
    private int queueId = 0;
    /** настройки */
    protected transient Setup setup;
    /** сохранение журнала */
    protected transient Logger log;

    /** установка идентификатора очереди заданий */
    public void setQueueId( int queueId )
    {
        this.queueId = queueId;
    }

    /** возвращает идентификатор очереди */
    public int getQueueId()
    {
        return queueId;
    }

    /** Получение описания задачи. */
    public abstract String getDescription();

    /** Инициализация. */
    public void init( Setup s )
    {
        setup = s;
        log = Logger.getLogger( getClass() );
    }

    @Override
    public final void run()
    {
        java.util.Date start = new java.util.Date();
        // If executeTask throws, the row removal and the timing log below are skipped.
        executeTask();
        java.util.Date finish = new java.util.Date();
        removeMyselfFromTable();
        log.info( "RunTask finished time=" + ( finish.getTime() - start.getTime() ) + " ms." );
    }

    protected void removeMyselfFromTable()
    {
        // A queue id of zero or less, the default, means no queue row belongs to this task, so
        // nothing is deleted.
        if( queueId <= 0 )
            return;

        Connection con = setup.getDBConnectionFromPool();
        try
        {
            RunTaskDataManager dmt = new RunTaskDataManager( con );
            dmt.removeTask( queueId );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        finally
        {
            ServerUtils.closeConnection( con );
        }
    }

    /** Метод выполнения задачи. */
    protected abstract void executeTask();
}
