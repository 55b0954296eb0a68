/*
 * Declares the remote scheduler API as a JAX-WS web service, with each method exposed as a web
 * operation. Module ids travel as strings. The implementation in this document reads "0" as the
 * kernel, "p" followed by a number as a plugin UID, and other values as numeric module ids. Edits,
 * deletes and immediate runs take the task bean or its integer id.
 */
package ru.seltevo.bgbilling.kernel.task.common;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.task.common.bean.LightweightTaskData;
import ru.seltevo.bgbilling.kernel.task.common.bean.PeriodicTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.RunningTask;
import ru.seltevo.common.model.Pair;

@WebService
public interface SchedulerService
{

    /**
     * Returns the stored scheduler tasks for the given module id, with display fields filled in by
     * the server.
     */
    @WebMethod
    List<LightweightTaskData> getSchedulerTasks(@WebParam(name = "moduleId") String moduleId) throws BGException;

    @WebMethod
    List<Pair<String, String>> getAvailableSchedulerTasks(@WebParam(name = "moduleId") String moduleId) throws BGException;

    @WebMethod
    List<Pair<String, String>> getAvailableDependTasks(@WebParam(name = "moduleId") String moduleId, @WebParam(name = "parentModule") String parentModule) throws BGException;

    /**
     * Returns id/name pairs for the kernel, every module and every plugin. The filter flag only
     * changes the label of the leading placeholder entry.
     */
    @WebMethod
    List<Pair<String, String>> getModuleAndPluginList(@WebParam(name = "filter") boolean filter) throws BGException;

    @WebMethod
    int getActiveTaskCount() throws BGException;

    /**
     * Saves a task: a positive id updates it, otherwise a new task is added.
     */
    @WebMethod
    void updateTask(@WebParam(name = "task") LightweightTaskData task) throws BGException;

    @WebMethod
    void deleteTask(@WebParam(name = "taskId") int taskId) throws BGException;

    @WebMethod
    void immediateRun(@WebParam(name = "task") LightweightTaskData task) throws BGException;

    @WebMethod
    List<RunningTask> getRunningTaskList() throws BGException;

    @WebMethod
    List<PeriodicTask> getPeriodicTaskList() throws BGException;

    /**
     * Takes the id of a currently running task rather than a scheduled one.
     */
    @WebMethod
    void deleteCurrentRunTask(@WebParam(name = "taskId") int taskId) throws BGException;
}
