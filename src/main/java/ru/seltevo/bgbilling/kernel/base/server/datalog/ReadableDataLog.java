package ru.seltevo.bgbilling.kernel.base.server.datalog;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

/**
 * A data log that can hand out readers of its records; opened for reading with
 * {@link #asReader()}, {@link DataLog} implements the life cycle.
 */
public interface ReadableDataLog<R extends DataLogReader<?>>
    extends Closeable
{
    /**
     * Opens the log for reading. Readers are then handed out by newReader.
     */
    public void asReader()
        throws IOException;

    /**
     * params hold reader settings whose keys depend on the implementation.
     */
    public R newReader( Map<String, Object> params );

    /**
     * @return true when the log is read to its end
     */
    public boolean isEnded();

    /**
     * Waits until every reader of the log has finished.
     */
    public void awaitReadersFinish()
        throws InterruptedException;
}
