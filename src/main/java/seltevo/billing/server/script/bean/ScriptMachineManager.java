/*
 * Keeps one lazily created manager that caches a ScriptMachine per function id and an evaluated
 * ScriptInstance per library name. Both caches fill through putIfAbsent, so callers that race end
 * up sharing the one stored entry. The constructor registers a ScriptFunctionModifiedEvent
 * listener. That listener empties both caches and the FunctionManager function cache, so the next
 * lookups rebuild from current data.
 */
package seltevo.billing.server.script.bean;

import bsh.EvalError;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.script.common.ScriptFunctionModifiedEvent;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptInstance;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptLibraryManager;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.logging.NestedContext;

@Deprecated
public class ScriptMachineManager {

    private static final Logger logger = Logger.getLogger(ScriptMachineManager.class);

    private static ScriptMachineManager manager;

    /**
     * If Setup.getSetup() returns a setup, machines are built as ThreadedScriptMachine with
     * script.timeout seconds (600 if unset). With no setup, or if anything here throws, plain
     * ScriptMachines are used.
     */
    public static ScriptMachineManager getManager(){
        if (manager == null) {
            try{
                Setup setup = null;
                if ((setup=Setup.getSetup())!=null) {
                    final int timeout = setup.getInt("script.timeout", 600); // 10 min by default
                    manager = new ScriptMachineManager(){
                        @Override
                        protected ScriptMachine newScriptMachine(Function f) {
                            return new ScriptMachine.ThreadedScriptMachine(new ScriptInstance(f), timeout);
                        }
                    };
                } else {
                    manager = new ScriptMachineManager();
                }
            } catch (Throwable e) {
                manager = new ScriptMachineManager();
            }
        }

        return manager;
    }

    /**
     * Keyed by function id; entries stay until the modification listener clears them.
     */
    private ConcurrentHashMap<Integer, ScriptMachine> scriptCache = new ConcurrentHashMap<Integer, ScriptMachine>();
    private ConcurrentHashMap<String, ScriptInstance> scriptLibraryCache = new ConcurrentHashMap<String, ScriptInstance>();

    /**
     * Private, so instances come only from getManager. If the listener cannot be registered, the
     * error is logged and the manager still works, but without automatic flushing.
     */
    private ScriptMachineManager() {
        try {
            EventProcessor.getInstance().addListener(new EventListener<ScriptFunctionModifiedEvent>() {

                @Override
                public void notify(ScriptFunctionModifiedEvent event, EventListenerContext ctx) {
                    NestedContext.push("script");
                    logger.info("Script event function  was modified. Flush function cache...");
                    flushCache();
                    NestedContext.pop();
                }
            }, ScriptFunctionModifiedEvent.class);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    private void flushCache() {
        scriptCache.clear();
        scriptLibraryCache.clear();
        FunctionManager.resetFunctionCache();
    }

    /**
     * Two callers that miss at once may each build a machine; putIfAbsent keeps the first one
     * stored, both callers get that one, and the other is dropped.
     */
    public ScriptMachine getScriptForFunction(Function f) {
        ScriptMachine result = scriptCache.get(f.getId());

        if (result == null) {
            ScriptMachine newResult = newScriptMachine(f);
            result = scriptCache.putIfAbsent(f.getId(), newResult);
            if (result == null) {
                result = newResult;
            }
        }
        return result;
    }

    /**
     * The anonymous subclass in getManager overrides this to build threaded machines.
     */
    protected ScriptMachine newScriptMachine(Function f) {
        return new ScriptMachine(new ScriptInstance(f));
    }

    /**
     * Loads the library by name with a pooled connection, evaluates it once with a null third
     * argument, and caches the evaluated instance. On BGException or EvalError the error is
     * logged, nothing is cached and null is returned, so the next call tries again; the connection
     * is closed in every case.
     */
    public ScriptInstance getScriptForLibrary(String name) {

        ScriptInstance result = scriptLibraryCache.get(name);

        if (result == null) {

            Connection con = Setup.getSetup().getDBConnectionFromPool();

            try {
                ScriptInstance newResult = new ScriptInstance(new ScriptLibraryManager(con).getByName(name));

                // Whatever the library prints while it is evaluated is captured here and not
                // passed on.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ByteArrayOutputStream err = new ByteArrayOutputStream();

                PrintStream outPrintStream = new PrintStream(out);
                PrintStream errPrintStream = new PrintStream(err);

                newResult.eval(outPrintStream, errPrintStream, null);

                result = scriptLibraryCache.putIfAbsent(name, newResult);
                if (result == null) {
                    result = newResult;
                }
            } catch (BGException e) {
                logger.error(e.getMessage(), e);
            } catch (EvalError e) {
                logger.error(e.getMessage(), e);
            } finally {
                ServerUtils.closeConnection(con);
            }

        }

        return result;
    }
}
