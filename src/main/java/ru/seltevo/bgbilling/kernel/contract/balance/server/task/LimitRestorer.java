/*
 * Scheduled task that restores contract limits at the task's operating time: it prepares the
 * restore work with initRestoreLimitTask and then runs it with executeRestoreLimitTask, both on
 * one pooled connection that is closed in finally.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.task;

import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.LimitManager;

import java.sql.Connection;
import java.util.Calendar;

import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Задача восстановления лимита, запитанного на договоры
 */
public class LimitRestorer
    extends TaskBase
{
    @Override
    public String getDescription()
    {
        return defaultDescription +
                "Задача восстановления лимитов.";
    }

    @Override
    protected boolean initTask()
    {
        return true;
    }

    @Override
    protected void executeTask()
    {

        Connection con = setup.getDBConnectionFromPool();
        try
        {
            LimitManager lm = new LimitManager( con );
            ContractManager cm = new ContractManager( con );
            lm.initRestoreLimitTask( getOperatingTime() );
            // Runs after initialization and receives a clone of the operating time, so changes the
            // callee makes to its Calendar stay off the object returned by getOperatingTime.
            lm.executeRestoreLimitTask( (Calendar) getOperatingTime().clone(), cm );
        }
        catch( Exception ex )
        {
            log.error( ex.getMessage(), ex );
        }
        finally
        {
            ServerUtils.closeConnection( con );
        }
    }
}
