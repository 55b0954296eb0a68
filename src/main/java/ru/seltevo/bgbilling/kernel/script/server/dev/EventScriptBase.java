package ru.seltevo.bgbilling.kernel.script.server.dev;

import java.io.PrintStream;

import ru.seltevo.bgbilling.kernel.event.Event;

/**
 * Base for compiled event handlers. The listener sets the streams before onEvent, so print and
 * error write into the script log; on an unset stream they throw NullPointerException.
 */
public abstract class EventScriptBase<E extends Event> implements EventScript<E> {

    /**
     * Stays null until setOutputStream is called; set it before onEvent runs.
     */
    private PrintStream out;
    private PrintStream err;

    public void setOutputStream(PrintStream out) {
        this.out = out;
    }

    public void setErrorStream(PrintStream err) {
        this.err = err;
    }

    /**
     * println(Object) writes a null message as the text "null", to whichever stream was set last.
     */
    protected void print(Object message) {
        out.println(message);
    }

    protected void error(Object message) {
        err.println(message);
    }

}
