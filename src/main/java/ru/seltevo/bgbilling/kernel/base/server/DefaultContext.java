/*
 * Thread context that owns a ConnectionSet and provides its connection through ConnectionHolder.
 * destroy recycles the set before the base cleanup runs.
 */
package ru.seltevo.bgbilling.kernel.base.server;

import java.sql.Connection;

import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.util.ConnectionHolder;
import ru.seltevo.common.worker.ThreadContext;

public class DefaultContext extends ThreadContext implements ConnectionHolder
{
    protected ConnectionSet connectionSet;

    public DefaultContext( ConnectionSet connectionSet ) {
        this.connectionSet = connectionSet;
    }

    @Override
    public Connection getConnection() {
        // The connection is looked up through getConnectionSet, so a subclass that overrides that
        // method changes where connections come from.
        return getConnectionSet().getConnection();
    }

    public ConnectionSet getConnectionSet() {
        return connectionSet;
    }

    @Override
    public void destroy() {
        connectionSet.recycle();
        super.destroy();
    }
}
