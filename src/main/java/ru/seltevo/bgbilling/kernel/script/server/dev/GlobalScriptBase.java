/*
 * Base for Java global scripts that keeps the output and error streams and parameter map set by
 * the caller. print and error write one line each to those streams.
 */
package ru.seltevo.bgbilling.kernel.script.server.dev;

import java.io.PrintStream;

import ru.seltevo.common.ParameterMap;

public abstract class GlobalScriptBase implements GlobalScript {

    private PrintStream out;
    private PrintStream err;

    private ParameterMap params;

    public void setOutputStream(PrintStream out) {
        this.out = out;
    }

    public void setErrorStream(PrintStream err) {
        this.err = err;
    }

    /**
     * The stream must be set first with setOutputStream, otherwise this throws
     * NullPointerException.
     */
    protected void print(Object message) {
        out.println(message);
    }

    protected void error(Object message) {
        err.println(message);
    }

    public ParameterMap getParams() {
        return params;
    }

    public void setParams(ParameterMap params) {
        this.params = params;
    }

}
