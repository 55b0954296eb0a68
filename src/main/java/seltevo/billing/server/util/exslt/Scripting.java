/*
 * Runs a method of a named script library with a pooled database connection published through
 * threadConnection for the length of the call. Every overload packs its arguments into an array
 * and delegates to invoke(String, String, Object[]), which owns the connection from fetch to
 * close.
 */
package seltevo.billing.server.util.exslt;

import seltevo.billing.server.script.bean.ScriptMachineManager;

import java.sql.Connection;

import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptInstance;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Вызов скриптов из XSLT.
 * 
 */
public class Scripting
{
    /**
     * Соединение для выполнения запросов БД.
     * 
     */
    public static final ThreadLocal<Connection> threadConnection = new ThreadLocal<Connection>();

    /**
     * The connection is set on the thread before the script is looked up and run, so script code
     * on the same thread can read it from threadConnection. A missing library raises an Exception
     * naming it. Exceptions from the script reach the caller unchanged, and the finally block
     * still clears and closes the connection.
     */
    public Object invoke(String library, String method, Object[] args)
            throws Exception
    {
        Object result = null;
        ScriptInstance script;
        Connection con = null;
        try
        {
            con = Setup.getSetup().getDBConnectionFromPool();
            threadConnection.set(con);
            script = ScriptMachineManager.getManager().getScriptForLibrary(library);
            if (script == null)
                throw new Exception(new StringBuilder("Library '").append(library).append("' not found.").toString());

            result = script.invoke(method, args);
        }
        finally
        {
            // The thread-local is removed first, so later code on this thread does not find a
            // connection that is about to be closed.
            threadConnection.remove();
            ServerUtils.closeConnection(con);
        }
        return result;
    }

    /**
     * A String argument picks this overload over the Object one, but both pass a one-element
     * array.
     */
    public Object invoke(String library, String method, String input)
            throws Exception
    {
        return invoke(library, method, new Object[] { input });
    }

    /**
     * With no arguments an empty array is passed, not null.
     */
    public Object invoke(String library, String method)
            throws Exception
    {
        return invoke(library, method, new Object[] {});
    }

    public Object invoke(String library, String method, Object arg1)
            throws Exception
    {
        return invoke(library, method, new Object[] { arg1 });
    }

    public Object invoke(String library, String method, Object arg1, Object arg2)
            throws Exception
    {
        return invoke(library, method, new Object[] { arg1, arg2 });
    }

    public Object invoke(String library, String method, Object arg1, Object arg2, Object arg3)
            throws Exception
    {
        return invoke(library, method, new Object[] { arg1, arg2, arg3 });
    }
    
    public Object invoke(String library, String method, Object arg1, Object arg2, Object arg3, Object arg4)
            throws Exception
    {
        return invoke(library, method, new Object[] { arg1, arg2, arg3, arg4 });
    }

    public Object invoke(String library, String method, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5)
            throws Exception
    {
        return invoke(library, method, new Object[] { arg1, arg2, arg3, arg4, arg5 });
    }
}
