package ru.seltevo.bgbilling.kernel.base.server.datalog;

import java.util.Map;

/**
 * A data log that can hand out writers of its records.
 */
public interface WritableDataLog<W extends DataLogWriter<?>>
{
    /**
     * Writer for this log. params hold settings that depend on the implementation.
     */
    public W newWriter( Map<String, Object> params );
}
