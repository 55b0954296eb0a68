/*
 * Loads classes by reading their bytecode from the database through DynamicCodeDao, once the
 * parent loader has failed to find them, as ClassLoader.loadClass delegates to findClass. It
 * either reuses a connection given at construction or borrows one from the pool for each lookup.
 */
package ru.seltevo.bgbilling.kernel.dynamic.server;

import java.sql.Connection;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.dynamic.server.bean.DynamicCodeDao;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Реализация ClassLoaderа, который загружает байт код классов из БД
 */
public class DatabaseClassLoader extends ClassLoader
{
    private Connection con;

    public DatabaseClassLoader( ClassLoader parent )
    {
        this( null, parent );
    }

    public DatabaseClassLoader( Connection con, ClassLoader parent )
    {
        super( parent );

        this.con = con;
    }

    @Override
    protected Class<?> findClass( String name ) throws ClassNotFoundException
    {
        Connection con = null;
        try {
            // The local con shadows the field; a pooled connection is taken only when no
            // connection was supplied.
            con = this.con == null ? Setup.getSetup().getDBConnectionFromPool() : this.con;
            byte[] classData = new DynamicCodeDao( con ).getClassData( name );

            if( classData == null ) {
                throw new ClassNotFoundException( name );
            }

            return defineClass( name, classData, 0, classData.length );
        } catch( BGException ex ) {
            throw new ClassNotFoundException( name );
        } finally {
            // Only a borrowed pooled connection is closed; a connection passed to the constructor
            // belongs to the caller and stays open.
            if (con != this.con) {
                ServerUtils.closeConnection( con );
            }
        }

    }
}
