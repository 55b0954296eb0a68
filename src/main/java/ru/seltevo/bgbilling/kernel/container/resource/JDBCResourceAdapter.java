/*
 * Supplies JDBC connections for injection into annotated fields, then commits and closes them. A
 * resource with a non-empty name is looked up as a DataSource, first in the context given at
 * construction and then in the container environment. Any naming or SQL failure is logged and
 * yields a null connection rather than an exception. Without a name, the ActionConType annotation
 * on the class passed in chooses between the connection set's slave connection and its main
 * connection.
 */
package ru.seltevo.bgbilling.kernel.container.resource;

import seltevo.billing.server.ActionConType;

import java.sql.Connection;
import java.sql.SQLException;

import javax.annotation.Resource;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.container.managed.ContainerContext;
import ru.seltevo.bgbilling.server.util.ServerUtils;

public class JDBCResourceAdapter
    implements ResourceAdapter<Connection>
{
    private static final Logger logger = Logger.getLogger(JDBCResourceAdapter.class);

    private final Context context;

    public JDBCResourceAdapter(Context context)
    {
        this.context = context;
    }

    @Override
    public Connection borrow(ContainerContext ctx, int moduleId, Resource resource, Class<?> clazz, Class<?> resourceClazz, Class<?> fieldClass, Object bean)
    {
        Connection con;
        // An empty name counts as no name, so an annotation with the default name falls through to
        // the connection set.
        if( resource != null && ! "".equals( resource.name() ) ) {
            try {
                DataSource ds;
                try {
                    ds = (DataSource) context.lookup( resource.name() );
                } catch( NamingException e ) {
                    // Only a NamingException from the first context triggers this fallback. A
                    // failure here reaches the outer catch and gives null.
                    ds = (DataSource) ctx.getEnvironment().lookup( resource.name() );
                }
                con = ds.getConnection();
            } catch( SQLException e ) {
                con = null;
                logger.error( e.getMessage(), e );
            } catch( NamingException e ) {
                con = null;
                logger.error( e.getMessage(), e );
            }
        } else {
            ActionConType type = clazz.getAnnotation( ActionConType.class );
            // Value 2 selects the slave connection. Value 1, any other value (for example 3) or no
            // annotation at all selects the main connection.
            if( type != null && type.value() != 1 ) {
                if( type != null && type.value() == 2 ) {
                    con = ctx.getConnectionSet().getSlaveConnection();
                } else {
                    con = ctx.getConnectionSet().getConnection();
                }
            } else {
                con = ctx.getConnectionSet().getConnection();
            }
        }
        return con;
    }

    @Override
    public void commit(Connection resource)
    {
        try {
            // Connections in auto-commit mode are skipped, since JDBC rejects an explicit commit
            // in that mode.
            if( ! resource.getAutoCommit() ) {
                resource.commit();
            }
        } catch( SQLException e ) {
            logger.error( e.getMessage(), e );
            // Rethrown unchecked because commit declares no checked exceptions, so the caller's
            // commit loop stops at this entry.
            throw new RuntimeException( e.getMessage(), e );
        }
    }

    @Override
    public void recycle(Connection resource)
    {
        ServerUtils.closeConnection( resource );
    }
}
