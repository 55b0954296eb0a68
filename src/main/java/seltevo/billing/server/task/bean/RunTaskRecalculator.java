/*
 * Base for queued recalculation tasks holding a module id, a period and a notification address;
 * each getDescription call builds a fresh task through createTask.
 */
package seltevo.billing.server.task.bean;

import java.util.Calendar;

import ru.seltevo.bgbilling.kernel.task.server.TaskBase;

/**
 * Параметры пересчета.
 */
public abstract class RunTaskRecalculator<T extends TaskBase>
    extends RunTask
{
    /** ИД модуля */
    protected int mid = -1;
    /** пересчитываемый период */
    protected Calendar dt;
    /** адрес получателя уведомляющего письма */
    protected String email;

    protected RunTaskRecalculator()
    {
    }

    /**
     * @param dt
     *            пересчитываемый период
     */
    public RunTaskRecalculator( int mid, Calendar dt, String email )
    {
        this.mid = mid;
        this.dt = dt;
        this.email = email;
        // The Calendar is stored by reference and moved to day 2 of its month, so the caller's
        // object changes too: day 15 becomes day 2.
        dt.set( Calendar.DAY_OF_MONTH, 2 );
    }

    @Override
    public String getDescription()
    {
        final T calculator = createTask();
        return calculator.getDescription();
    }

    @Override
    protected void executeTask()
    {
    }

    protected abstract T createTask();
}
