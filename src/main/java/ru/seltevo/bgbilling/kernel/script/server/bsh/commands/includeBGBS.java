package ru.seltevo.bgbilling.kernel.script.server.bsh.commands;

import seltevo.billing.server.script.bean.Function;
import seltevo.billing.server.script.bean.FunctionManager;

import bsh.CallStack;
import bsh.EvalError;
import bsh.Interpreter;
import bsh.UtilEvalError;

import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptLibrary;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptLibraryManager;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

public class includeBGBS {

    private static final Pattern slashPattern = Pattern.compile("/");

    /*
     pattern:
     bgbs://host/path?query

     */

    public static void invoke(Interpreter env, CallStack callstack, String u) throws URISyntaxException, UtilEvalError, EvalError, BGException {
        // Throws URISyntaxException on a malformed address before any connection is taken.
        URI uri = new URI(u);
        if ("bgbs".equals(uri.getScheme())) {
            if ("ru.seltevo.bgbilling.kernel.script.common.bean.ScriptLibrary".equals(uri.getHost())) {
                // The path starts with a slash, so splitting "/mylib" gives ["", "mylib"] and
                // path[1] is the first segment; an empty path gives no second element and is
                // skipped.
                String path[] = slashPattern.split(uri.getPath());
                if (path.length > 1) {
                    Setup setup = Setup.getSetup();
                    Connection con = setup.getDBConnectionFromPool();
                    try {
                        ScriptLibrary library = new ScriptLibraryManager(con).getByName(path[1]);
                        // A missing library is reported as an error rather than silently ignored.
                        if (library == null) {
                            throw new BGException("Script library with name \"" + path[1] + "\" not found!");
                        }
                        // Evaluating in the caller's namespace makes the library's definitions
                        // visible to the including script; library.toString() serves as the source
                        // name in error messages.
                        env.eval(new StringReader(library.getScript()), env.getNameSpace(), library.toString());
                    } finally {
                        ServerUtils.closeConnection(con);
                    }
                }
            } else if ("seltevo.billing.server.script.bean.Function".equals(uri.getHost())) {
                String path[] = slashPattern.split(uri.getPath());
                if (path.length > 1) {
                    int functionId = Utils.parseInt(path[1]);
                    Setup setup = Setup.getSetup();
                    Connection con = setup.getDBConnectionFromPool();
                    try {
                        Function function = new FunctionManager(con).getFunctionById(functionId);
                        // Unlike the library branch, no namespace or source name is passed, and no
                        // null check is made on the looked-up function.
                        env.eval(function.getScript());
                    } finally {
                        ServerUtils.closeConnection(con);
                    }
                }
            }
        }

    }


    /**
     * Prints each part of a sample Function address to show how the URI is split.
     */
    public static void main(String[] args) throws URISyntaxException {
        URI uri = new URI("bgbs://seltevo.billing.server.script.bean.Function/1?ss");
        System.out.println(uri.getScheme());
        System.out.println(uri.getSchemeSpecificPart());
        System.out.println(uri.getHost());
        System.out.println(uri.getPath());
        System.out.println(uri.getFragment());
        System.out.println(uri.getQuery());
    }
}
