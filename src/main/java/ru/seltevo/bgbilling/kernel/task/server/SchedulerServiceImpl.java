/*
 * Serves the scheduler web API on the server side. A SchedulerManager bound to the service
 * connection reads and edits stored tasks. Results are filled with titles from TaskCache and with
 * module or plugin names from ModuleCache and the plugin manager. Saving or deleting a task
 * publishes a ScheduledTaskReloadEvent after commit. An immediate run wraps the task in a
 * TaskBaseRunner and passes it to RunTaskDataManager. init must run before any method that uses
 * the manager, because the field is null until then.
 */
package ru.seltevo.bgbilling.kernel.task.server;

import seltevo.billing.server.task.TaskBaseRunner;
import seltevo.billing.server.task.bean.RunTaskDataManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.event.events.system.ScheduledTaskReloadEvent;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.kernel.task.common.SchedulerService;
import ru.seltevo.bgbilling.kernel.task.common.bean.LightweightTaskData;
import ru.seltevo.bgbilling.kernel.task.common.bean.PeriodicTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.RunningTask;
import ru.seltevo.bgbilling.kernel.task.server.bean.SchedulerManager;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Pair;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.task.common.SchedulerService")
public class SchedulerServiceImpl extends AbstractService implements SchedulerService {

    private SchedulerManager manager;

    /**
     * The container calls this after setup, so getConnection is usable here and the manager shares
     * the service's connection.
     */
    @PostConstruct
    public void init(){
        manager = new SchedulerManager(getConnection());
    }

    @Override
    public List<LightweightTaskData> getSchedulerTasks(String moduleId) throws BGException {
        // The list is edited in place and returned. No items are removed.
        List<LightweightTaskData> result = manager.getTaskList(moduleId);
        Iterator<LightweightTaskData> iter = result.iterator();
        while(iter.hasNext()){
           LightweightTaskData item = iter.next();
           // The title comes from the class-to-title map in TaskCache. It is null when no module,
           // plugin or kernel descriptor declares that class.
           item.setTitle(TaskCache.getInstance().getTaskDescription(item.getClassName()));
           String itemModuleId = item.getModuleId();
           if(itemModuleId.equals("0"))item.setModuleName("Ядро");
           else if(itemModuleId.startsWith("p"))
              {
                 // Every "p" is removed before parsing, so "p12" becomes plugin UID 12. An id that
                 // is not numeric after the "p" makes Integer.valueOf throw NumberFormatException.
                 BGPluginServer plugin =
                    BGPluginManagerServer
                       .getManager_2().getPluginByUID(
                       Integer.valueOf(
                          itemModuleId.replace("p","")
                       )
                    );
                 // If no plugin has that UID, the module name stays unset.
                 if(plugin != null)item.setModuleName(plugin.getName());
              }
           else if( !Utils.notBlankString(itemModuleId) )
           { }
           else
           {
               // This is reached only for a non-blank id that is neither "0" nor starts with "p".
               // A blank id falls into the empty branch above and gets no module name.
               item.setModuleName(
                     ModuleCache.getInstance().getModule(
                           Integer.valueOf( itemModuleId )  ).getTitle() );
           }
        }

        return result;
    }

    @Override
    public List<Pair<String, String>> getModuleAndPluginList(boolean filter) throws BGException {
        List<Pair<String, String>> result=new ArrayList<Pair<String, String>>();
        // The "-1" placeholder comes first, labelled "all" when the list is used as a filter and
        // "not selected" otherwise. After it come "0" for the kernel, the modules by numeric id,
        // then the plugins. This is the same id encoding that getSchedulerTasks decodes.
        result.add(new Pair<String, String>("-1",filter ? "Все" : "Не выбрано"));
        result.add(new Pair<String, String>("0","Ядро"));

        for (BGModule module : ModuleCache.getInstance().getModulesList(null)) {
            result.add(new Pair<String, String>(String.valueOf(module.getId()),module.getTitle()));
        }
        // Each plugin map key is looked up again through getPlugin, and the entry id is built as
        // "p" plus the plugin UID.
        for (String pluginId : BGPluginManagerServer.getManager_2().getPluginsMap().keySet()) {
           BGPluginServer plugin = BGPluginManagerServer.getManager_2().getPlugin(pluginId);
           result.add(new Pair<String, String>("p"+plugin.getPluginUID(),plugin.getName()));
        }
        return result;
    }

    @Override
    public List<Pair<String, String>> getAvailableSchedulerTasks(String moduleId) throws BGException {
        List<Pair<String, String>> result =  new ArrayList<Pair<String, String>>();
        // This is keyed by the same strings as the module list, for example "0" or "p12". The
        // pairs are class name and title, in HashMap order.
        Map<String, String> availableTasks = TaskCache.getInstance().getModuleTasks(moduleId);
        // An unknown module id (null map) or a module without tasks yields an empty list, not
        // null.
        if( ( availableTasks != null) && (availableTasks.size()>0 )  )
        {
          for(String key : availableTasks.keySet() )
          {
              result.add( new Pair<String, String>(key,
                   availableTasks.get(key)
              ));
          }
        }
        else return result;

        return result;
    }

    @Override
    public List<Pair<String, String>> getAvailableDependTasks(String moduleId, String parentModule) throws BGException {
        return null;
    }

    @Override
    public int getActiveTaskCount() throws BGException {
        // The count comes from a RunTaskDataManager created on the service connection for each
        // call.
        return new RunTaskDataManager(getConnection()).getTaskCount();
    }

    @Override
    public void updateTask(LightweightTaskData task) throws BGException {
        if(task.getId()>0){
            manager.updateTask(task);
        }else{
            manager.addTask(task);
        }
        // Событие, которое сигнализирует о том что нужно перезагрузить конфигурацию (после commit, иначе планировщик читает старые задачи)
        context.publishAfterCommit(new ScheduledTaskReloadEvent());
    }

    @Override
    public void deleteTask(int taskId) throws BGException {
        manager.deleteTask(taskId);
        // Like updateTask, this publishes the reload after commit so the scheduler rereads the
        // task table without the deleted task.
        context.publishAfterCommit(new ScheduledTaskReloadEvent());
    }

    @Override
    public void immediateRun(LightweightTaskData task) throws BGException {
        if(task!=null){
            try{
                // The current date is used as the run time, together with the task's own id,
                // params and module id. Any failure while building or storing it is rethrown as
                // BGException.
                TaskBaseRunner taskBase = new TaskBaseRunner(task.getClassName(), new Date(), task.getId(), task.getParams(), task.getModuleId());
                new RunTaskDataManager(getConnection()).addTask(taskBase);
            }catch (Exception ex){
                throw new BGException(ex);
            }
        }else{
            // A null task is rejected with an exception instead of being silently ignored.
            throw new BGException("Task is null!");
        }
    }

    @Override
    public List<RunningTask> getRunningTaskList() throws BGException {
        // This and the next two methods pass straight through to the manager.
        return manager.getRunningTaskList();
    }

    @Override
    public List<PeriodicTask> getPeriodicTaskList() throws BGException {
        return manager.getPeriodicTaskLIst();
    }

    @Override
    public void deleteCurrentRunTask(int taskId) throws BGException {
        manager.deleteCurrentRunTask(taskId);
    }
}
