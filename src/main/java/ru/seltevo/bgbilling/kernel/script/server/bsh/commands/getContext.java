/*
 * BeanShell command that gives a script one object holding the global Setup, the database
 * connection bound to the calling thread, and a logger shared by all such objects. Each call
 * builds a new ScriptingContext, so the connection is whatever Scripting.threadConnection holds
 * when the script calls getContext().
 */
package ru.seltevo.bgbilling.kernel.script.server.bsh.commands;

import seltevo.billing.server.util.exslt.Scripting;

import bsh.CallStack;
import bsh.EvalError;
import bsh.Interpreter;
import bsh.UtilEvalError;

import java.net.URISyntaxException;
import java.sql.Connection;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.worker.ThreadContext;

public class getContext {

    /**
     * Plain holder extending ThreadContext whose public final fields are fixed at construction.
     */
    public static class ScriptingContext extends ThreadContext {

        private static final Logger logger = Logger.getLogger(ScriptingContext.class);

        public final Setup setup;
        public final Connection con;
        public final Logger log;

        public ScriptingContext(Setup setup, Connection con, Logger log)

        {
            this.setup = setup;
            this.con = con;
            this.log = log;
        }

    }

    public static Object invoke(Interpreter env, CallStack callstack) throws URISyntaxException, UtilEvalError, EvalError {

        // The connection is read on the calling thread at call time, so a script receives the
        // connection of the thread it runs on.
        return new ScriptingContext(Setup.getSetup(), Scripting.threadConnection.get(), ScriptingContext.logger);
    }

}
