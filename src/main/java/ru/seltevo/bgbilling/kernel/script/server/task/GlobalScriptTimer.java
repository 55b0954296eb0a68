/*
 * Scheduled task that runs the global scripts listed in the task's tids setting. initTask reads
 * tids and type from the task setup, and executeTask then runs each id in list order, either
 * through the BeanShell GlobalScriptManager or through the GlobalScriptService for Java scripts.
 */
package ru.seltevo.bgbilling.kernel.script.server.task;

import seltevo.billing.server.script.global.bean.GlobalScriptManager;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.container.service.server.ServiceFactory;
import ru.seltevo.bgbilling.kernel.script.common.GlobalScriptService;
import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.sql.ConnectionSet;

public class GlobalScriptTimer extends TaskBase {

    /**
     * Values of the "type" setting; any value other than 1 runs BeanShell.
     */
    private static final int TYPE_BSH = 0;
    private static final int TYPE_JAVA = 1;

    private String tids;
    private int type;

    @Override
    public String getDescription() {
        return defaultDescription
                + "Задача выполнения глобальных скриптов по таймеру."
                ;
    }

    @Override
    protected boolean initTask() {
        tids = taskSetup.get("tids", null);
        type = taskSetup.getInt("type", TYPE_BSH);
        // With no tids the task reports that it cannot start.
        return Utils.notBlankString(tids);
    }

    @Override
    protected void executeTask() {
        ServerContext context = ServerContext.get(ServerContext.class);
        ConnectionSet connectionSet = context.getConnectionSet();
        try{
            switch(type)
            {
                case TYPE_JAVA:
                    executeJava(context, taskSetup);
                    break;

                // Unknown type values fall through to BeanShell as well.
                case TYPE_BSH:
                default:
                    executeBsh(connectionSet);
                    break;
            }
        } catch(Exception ex){
            ex.printStackTrace();
        }
    }

    private void executeBsh(ConnectionSet connectionSet) {
        GlobalScriptManager gsm = new GlobalScriptManager(connectionSet);
        List<Integer> taskIds = Utils.toIntegerList(tids);
        for(Integer id : taskIds) {
            gsm.executeGlobalScript(id);
        }
    }

    private void executeJava(ServerContext context, ParameterMap params) throws BGException {
        GlobalScriptService ws = ServiceFactory.newService(context, GlobalScriptService.class, 0);
        List<Integer> taskIds = Utils.toIntegerList(tids);
        for(Integer id : taskIds) {
            // Every script receives the whole task setup as its parameters.
            ws.executeGlobalScriptParams(id, params);
        }
    }

}
