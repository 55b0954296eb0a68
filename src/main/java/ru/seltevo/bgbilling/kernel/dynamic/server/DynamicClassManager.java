/*
 * Provides the process-wide manager that loads database-stored classes and creates instances of
 * them, either directly or through proxies that follow recompiled versions. The instance is fixed
 * once, when getInstance first touches InstanceHolder, so setInstance takes effect only if called
 * before that; otherwise a read-only manager is used. Loaded classes are cached by name, and each
 * cache miss loads through a fresh DatabaseClassLoader. After flushLoadedClassCache, the next load
 * therefore yields a new Class object, which proxies pick up on their next call.
 */
package ru.seltevo.bgbilling.kernel.dynamic.server;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;

public abstract class DynamicClassManager
{
    private static DynamicClassManager instanceToInit;

    private static class InstanceHolder
    {
        static volatile DynamicClassManager instance;

        static {
            if( instanceToInit != null ) {
                instance = instanceToInit;
            } else {
                // дефолтовый вариант, в режиме просмотра без возможноси редактирования
                instance = new ReadOnlyClassManager( Thread.currentThread().getContextClassLoader() );
            }
        }
    }

    /**
     * Only stores the candidate; the holder's static initializer reads it once, so a call after
     * the first getInstance changes nothing.
     */
    public static void setInstance( DynamicClassManager manager )
    {
        instanceToInit = manager;
    }

    public static DynamicClassManager getInstance()
    {
        return InstanceHolder.instance;
    }

    /**
     * Logger
     */
    protected final Logger logger = Logger.getLogger( getClass() );

    /**
     * Загруженные классы
     */
    private ConcurrentHashMap<String, Class<?>> loadedClasses = new ConcurrentHashMap<>();

    /**
     * Родительский classLoader для загрузчика классов из БД
     */
    protected ClassLoader parentClassLoader;

    protected void addLoadedClass( String className, Class<?> clazz )
    {
        loadedClasses.put( className, clazz );
    }

    protected void flushLoadedClassCache()
    {
        loadedClasses.clear();
    }

    protected DynamicClassManager( ClassLoader parentClassLoader )
    {
        this.parentClassLoader = parentClassLoader;

        // addListeners is called from this constructor before subclass field initializers have
        // run, so implementations must not rely on their own fields; a failure is logged and
        // construction continues.
        try {
            addListeners();
        } catch( BGException ex ) {
            logger.error( ex.getMessage(), ex );
        }
    }

    protected abstract void addListeners() throws BGException;

    public Class<?> loadClass( String className ) throws BGException
    {
        try {
            Class<?> loaded = loadedClasses.get( className );
            if( loaded == null ) {
                // A new loader is needed per miss because a loader returns its first definition of
                // a name on later loads, so reusing one would keep serving the old bytecode.
                loaded = (new DatabaseClassLoader( parentClassLoader )).loadClass( className );
                addLoadedClass( className, loaded );
            }
            return loaded;
        } catch( ClassNotFoundException ex ) {
            throw new BGException( ex );
        }
    }

    public final <T> T newProxyInstance(
            Class<T> interfaceClass,
            String implClassName )
    {
        // Each proxy gets its own handler, and with it its own cached backend object.
        UpdatingInvocationHandler handler = new UpdatingInvocationHandler( implClassName );
        return (T)Proxy.newProxyInstance(interfaceClass.getClassLoader(), new Class[]{interfaceClass}, handler);
    }

    public final <T> T newInstance(
            Class<T> interfaceClass,
            String implClassName )
        throws BGException
    {
        try {
            Class<?> clz = loadClass( implClassName );

            // The cast to T is unchecked under erasure, so a class not implementing interfaceClass
            // shows up as a ClassCastException only where the caller uses the result; the class
            // needs an accessible no-argument constructor.
            T instance = (T) clz.newInstance();
            return instance;
        } catch( InstantiationException ex ) {
            throw new BGException( ex );
        } catch( IllegalAccessException ex ) {
            throw new BGException( ex );
        }
    }

    public final <T> T newInstance(
            Class<T> interfaceClass,
            String implClassName,
            Class<?>[] types,
            Object[] initargs )
        throws BGException
    {
        try {
            // asSubclass rejects a class that does not extend interfaceClass, and getConstructor
            // needs a public constructor with exactly the given parameter types; either failure,
            // or an exception thrown by the constructor, is wrapped in BGException.
            Class<? extends T> clazz = loadClass( implClassName ).asSubclass( interfaceClass );

            Constructor<? extends T> constructor = clazz.getConstructor( types );
            return constructor.newInstance( initargs );
        } catch( InvocationTargetException ex ) {
            throw new BGException( ex );
        } catch( Exception ex ) {
            throw new BGException( ex );
        }
    }

    private class UpdatingInvocationHandler
        implements InvocationHandler
    {
        private String backendClassName;
        private Object backend;

        public UpdatingInvocationHandler( String className )
        {
            backendClassName = className;
        }

        @Override
        public Object invoke(
                Object proxy,
                Method method,
                Object[] args )
            throws Throwable
        {
            // The class is looked up on every call; when the cache returns a different Class
            // object than the one the backend was built from, as after a flush and reload, a new
            // backend is created and any state in the old one is lost.
            final Class<?> clz = loadClass( backendClassName );
            if( backend == null || backend.getClass() != clz ) {
                backend = clz.newInstance();
            }

            // A method named instanceOf is answered by the handler itself, which tests its first
            // argument, a Class, against the current backend rather than the proxy.
            if( "instanceOf".equals( method.getName() ) ) {
                Class<?> clazz = (Class<?>) args[0];
                return clazz.isInstance( backend );
            }

            try {
                return method.invoke( backend, args );
            } catch( InvocationTargetException ex ) {
                throw ex.getCause();
            }
        }

    }
}
