package ru.seltevo.bgbilling.kernel.task.server;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.common.Utils;

public class SchedulerUtils {

    /**
     * Проверка на существование модуля
     * @param mid идентификатор модуля
     * @param className класс задачи
     * @param taskParams параметры запуска
     * @return результат проверки
     * @throws BGException
     */
    public static final boolean checkExistModule(String mid, String className, String taskParams) throws BGException {
        boolean result = true;
        if(Utils.isBlankString(mid)){
            // A blank mid is resolved in order: kernel task gives "0", then the owning plugin's
            // "p" id, then a "mid=" line in the task parameters.
            mid = TaskCache.getInstance().isKernelTask(className) ? "0" : null;
            if(Utils.isBlankString(mid)){
                mid = TaskCache.getInstance().getPluginUid(className);
            }
            if(Utils.isBlankString(mid)){
                for(String param : taskParams.split("\n")){
                    // Any line containing "mid" counts, and the last such line wins; the value is
                    // the text after the first "=".
                    if(param.contains("mid"))mid = param.split("=")[1];
                }
            }
        }

        // A mid still null at this point means the module cannot be found.
        if(mid == null){
            result=false;
        }else if(mid.startsWith("p")){
            if(BGPluginManagerServer.getManager_2().getPluginByUID(Utils.parseInt(mid.substring(1))) == null)
                result=false;
        }else{
            // Kernel id "0" is always taken as existing; others must resolve to a plugin or
            // module.
            if( !mid.equals("0") ){
               if(ModuleCache.getInstance().getModule(Utils.parseInt(mid))==null)
                   result=false;
            }
        }

        return result;
    }

}
