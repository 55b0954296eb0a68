/*
 * Keeps this package's name for the kernel TaskData class, passing all five values unchanged to
 * its constructor.
 */
package seltevo.billing.server.task;

/**
 * Use {@link ru.seltevo.bgbilling.kernel.task.server.bean.TaskData}
 */
@Deprecated
public class TaskData extends ru.seltevo.bgbilling.kernel.task.server.bean.TaskData{

    public TaskData(int month, int day, int hour, int dayOfWeek, long min) {
        super(month, day, hour, dayOfWeek, min);
    }
}
