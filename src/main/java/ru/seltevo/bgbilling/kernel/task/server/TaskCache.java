/*
 * Indexes the scheduler task classes that can be scheduled, grouped by their source, and is built
 * once on first use. Loading reads the TaskExecuter extension elements of installed modules, the
 * plugin extensions for TaskExecuter, and the kernel.xml classpath resource. Each task element
 * contributes its class and title. Groups are keyed "<moduleId>", "p<pluginUID>" and "0" for the
 * kernel. A flat class-to-title map is kept alongside, in which the first title seen for a class
 * wins. SchedulerServiceImpl and SchedulerUtils use these lookups to title tasks and to find which
 * source owns a task class.
 */
package ru.seltevo.bgbilling.kernel.task.server;

import seltevo.billing.server.TaskExecuter;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.common.XMLUtils;

public class TaskCache {

    /**
     * This is set on the first successful getInstance and never replaced, so the index reflects
     * only the modules and plugins present at that moment.
     */
    private static TaskCache instance;

    /**
     * Maps a source key such as "3", "p12" or "0" to that source's class-to-title map.
     */
    private Map<String,Map<String, String>> moduleTaskMap;

    /**
     * Across all sources, the first title registered for a class is kept, in load order: modules,
     * then plugins, then the kernel.
     */
    private Map<String,String> allTaskMap;

    public static final TaskCache getInstance() throws BGException {
        // If the constructor throws, instance stays null and the next call tries to load again.
        if (instance == null) {
            instance = new TaskCache();
        }
        return instance;
    }

    private TaskCache() throws BGException {
        moduleTaskMap = new HashMap<String,Map<String, String>>();
        allTaskMap = new HashMap<String, String>();
        loadTasks();
    }

    private void loadTasks() throws BGException {

        //получение списка задач для каждого модуля
        Map<Integer, BGModule> moduleMap = ModuleCache.getInstance().getModuleMap();
        // Only modules whose extension map has a TaskExecuter entry get a key. For any other
        // module id, getModuleTasks returns null.
        for (int i : moduleMap.keySet()) {
           BGModule module = moduleMap.get(i);
           Map<String, String> taskMap = new HashMap<String, String>();
           Map<String, Element> extensionMap = module.getInstalledModule().getExtensionMap();
           if ( (extensionMap != null) && extensionMap.containsKey(TaskExecuter.class.getName()) )
           {
               for (Element elem : XMLUtils.selectElements(extensionMap.get(TaskExecuter.class.getName()), "//task"))
               {
                  final String clazz = elem.getAttribute("class");
                  // DOM getAttribute returns an empty string for a missing attribute, so a task
                  // without a title is stored with "".
                  final String title = elem.getAttribute("title");
                  // A class repeated within one source takes the later title here, while
                  // allTaskMap keeps the first.
                  taskMap.put(clazz, title);
                  createTaskDesription(clazz, title);
               }
               moduleTaskMap.put(String.valueOf(module.getId()), taskMap);
            }
        }

        for (BGPlugInElement plugInElement : BGPluginManagerServer.getManager_2().getExtensions(TaskExecuter.class.getName(), false)) {
            Map<String, String> taskMap = new HashMap<String, String>();
            for (Element elem : XMLUtils.selectElements(plugInElement.getElement(), "//task")) {
                final String clazz = elem.getAttribute("class");
                final String title = elem.getAttribute("title");
                taskMap.put(clazz, title);
                createTaskDesription(clazz, title);
            }
            // Every plugin extension element puts a map under its key, even an empty one. If one
            // plugin has two such elements, the later map replaces the earlier.
            moduleTaskMap.put("p"+((BGPluginServer)plugInElement.getPlugin()).getPluginUID(), taskMap);
        }

        //ядро не имеет модуля, поэтому выделяем его в отдельный параметр
        try {
            // The kernel has no module entry, so its tasks come from this bundled resource. A
            // missing resource or a parse error aborts the whole load as a BGException.
            URL url = this.getClass().getResource("/ru/seltevo/bgbilling/kernel/task/server/kernel.xml");
            Document doc = XMLUtils.parseDocument(url.openStream());
            Map<String, String> kernelTasks = new HashMap<String, String>();
            for (Element task : XMLUtils.selectElements(doc.getDocumentElement(), "/module/extension/task")){
                final String clazz = task.getAttribute("class");
                final String title = task.getAttribute("title");
                kernelTasks.put(clazz, title);
                createTaskDesription(clazz, title);
            }
            moduleTaskMap.put("0", kernelTasks);
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    private void createTaskDesription(String clazz, String title){
        // With this first-wins rule, a class titled "A" by module 3 and "B" by the kernel is
        // reported as "A".
        if( !allTaskMap.containsKey(clazz) ){
            allTaskMap.put(clazz,title);
        }
    }

    public Map<String, String> getModuleTasks(String moduleId){
        // Returns the stored map itself, or null for a key that was never loaded.
        return moduleTaskMap.get(moduleId);
    }

    public Map<String, Map<String, String>> getModuleTasks(){
        return moduleTaskMap;
    }

    /**
     * Метод возвращает заголовок задачи по коду класса
     * @param taskClass кодовый идентификатор задачи
     * @return заголовок задачи
     */
    public String getTaskDescription(String taskClass){
       return allTaskMap.get(taskClass);
    }

    /**
     *
     * @return заголовки всех задач по классам
     */
    public Map<String,String> getTaskMap(){
       return allTaskMap;
    }

    /**
     *
     * @param classId - код класса
     * @return флаг принадлежности задачи к ядру
     */
    public boolean isKernelTask( String classId )
    {
       boolean result = false;
       // The kernel group is looked up under key "0".
       Map<String, String> kernelTasks = moduleTaskMap.get( "0" );
       if(kernelTasks.containsKey(classId))result=true;
       return result;
    }

    /**
     *
     * @param classId - код класса
     * @return флаг принадлежности задачи к плагину
     */
    public boolean isPluginTask( String classId )
    {
       boolean result = false;
       // Only "p"-prefixed keys are searched, and the loop stops at the first plugin that declares
       // the class.
       for(String moduleId : moduleTaskMap.keySet() )
       {
           if(moduleId.startsWith("p"))
           {
              Map<String, String> taskMap = moduleTaskMap.get( moduleId );
              if(taskMap.containsKey(classId))
              {
                  result=true;
                  break;
              }
           }
           if(result)break;
       }
       return result;
    }

    /**
     *
     * @param classId - код задачи
     * @return код плагина в котором реализована функциональность
     */
    public String getPluginUid(String classId){
        // The result is the "p<UID>" key of a declaring plugin, or "" when none declares the
        // class. If several plugins declare it, the last one in map iteration order is returned.
        // SchedulerUtils treats a blank result as not found.
        String result = "";
        for(String keyMid : this.moduleTaskMap.keySet()){
            if(keyMid.startsWith("p")){
                Map<String, String> pluginTaskMap = moduleTaskMap.get(keyMid);
                for(String pluginKey : pluginTaskMap.keySet()){
                    if(pluginKey.equals(classId))
                        result = keyMid;
                }
            }
        }
        return result;
    }
}
