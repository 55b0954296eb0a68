/*
 * Fills an object's fields marked with @Resource across its whole class hierarchy and remembers
 * what it injected, so that it can commit and release those resources together. A field's value is
 * resolved in this order: through the static adapter registry keyed by resource class, then by the
 * reserved name "ws" or the WebService annotation, then through the local key and type maps filled
 * by register, and finally through the naming and environment contexts. A resolved value that is
 * itself a ResourceAdapter is borrowed through. Only values that came from an adapter are
 * recorded. commit and recycle then walk those records in insertion order. The instance lists and
 * maps have no synchronization.
 */
package ru.seltevo.bgbilling.kernel.container.resource;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;
import javax.jws.WebService;
import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.container.managed.ContainerContext;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.common.worker.Recyclable;

/**
 * Менеджер ресурсов.
 *
 */
public class ResourceManager
    implements Recyclable
{
    private static final Logger logger = Logger.getLogger(ResourceManager.class);

    /**
     * Shared by every manager and keyed by the resource class, which is the annotation's type or
     * else the field's type.
     */
    private static Map<Class<?>, ResourceAdapter<? super Object>> resourceAdapterMap = new ConcurrentHashMap<Class<?>, ResourceAdapter<? super Object>>();

    private static final Context ENVIRONMENT;

    public static final JDBCResourceAdapter JDBC_RESOURCE_ADAPTER;

    public static final ServiceResourceAdapter SERVICE_RESOURCE_ADAPTER;

    static {
        // If the environment cannot be obtained, the error is logged and both adapters are still
        // built, with a null context.
        Context env = null;
        try {
            env = DefaultServerSetup.getEnvironment();
        } catch( NamingException e ) {
            logger.error( e.getMessage(), e );
        }
        ENVIRONMENT = env;

        JDBC_RESOURCE_ADAPTER = new JDBCResourceAdapter( ENVIRONMENT );
        SERVICE_RESOURCE_ADAPTER = new ServiceResourceAdapter( ENVIRONMENT );
    }

    /**
     * Keeps the adapter that produced each resource, so that commit and recycle go back through
     * the same adapter. Entries made by register(ra, resource) have a null bean and field.
     */
    final class Entry
    {
        final Object bean;

        final Field field;

        final Object resource;

        final ResourceAdapter<? super Object> resourceAdapter;

        public Entry(Object bean, Field field, Object resource, ResourceAdapter<? super Object> resourceAdapter)
        {
            super();
            this.bean = bean;
            this.field = field;
            this.resource = resource;
            this.resourceAdapter = resourceAdapter;
        }
    }

    /**
     * Injected and registered resources, in the order they were added.
     */
    private List<Entry> entries = new ArrayList<Entry>( 8 );

    /**
     * Both maps are created lazily by register and stay null until then, which is why every lookup
     * checks them for null first.
     */
    private Map<String, Object> keyMap = null;

    private Map<Class<?>, Object> typeMap = null;

    /**
     * Конструктор менеджера ресурсов.
     */
    public ResourceManager()
    {}

    /**
     * Внедряет ресурсы.
     *
     * @param ctx
     * @param t
     * @param moduleId
     * @throws Exception
     */
    public void inject(ContainerContext ctx, Object t, int moduleId)
        throws Exception
    {
        // Walks up to Object so that private fields declared in superclasses are injected too. The
        // declaring class is passed on, and the JDBC adapter reads ActionConType from it.
        for( Class<?> clazz = t.getClass(); clazz != null; clazz = clazz.getSuperclass() ) {
            for( Field f : clazz.getDeclaredFields() ) {

                // внедрение ресурсов
                Resource r = f.getAnnotation( Resource.class );
                if( r != null ) {
                    inject( ctx, t, clazz, moduleId, r, f );
                }
            }
        }
    }

    /**
     * @param ctx
     * @param t
     * @param clazz
     * @param moduleId
     * @param resource
     * @param f
     */
    private void inject(ContainerContext ctx, Object t, Class<?> clazz, int moduleId, Resource resource, Field f)
        throws Exception
    {
        Class<?> fieldClass = f.getType();
        // The annotation's type defaults to Object.class, meaning "use the field type". For
        // example, a field of type Connection with no type set resolves as Connection.
        Class<?> resourceClass = resource.type() != Object.class
            ? resource.type()
            : fieldClass;

        ResourceAdapter<? super Object> ra = resourceAdapterMap.get( resourceClass );

        Object o = null;
        if( ra != null ) {
            // A registry hit takes precedence over the name entirely.
            o = ra.borrow( ctx, moduleId, resource, clazz, resourceClass, fieldClass, t );
        } else if( resource != null ) {

            // поиск ресурса по его имени
            String name = resource.name();
            if( ! "".equals( name ) ) {
                // The name "ws" is reserved for services, whatever the field type.
                if( "ws".equals( name ) ) {
                    ra = SERVICE_RESOURCE_ADAPTER;
                    o = ra.borrow( ctx, moduleId, resource, clazz, resourceClass, fieldClass, t );
                } else {
                    // A name lookup tries the key map first, then the type map, then the naming
                    // context, then the environment. A NamingException from the environment
                    // propagates out of inject.
                    if( keyMap != null ) {
                        o = keyMap.get( name );
                    }
                    if( o == null && typeMap != null ) {
                        o = typeMap.get( resourceClass );
                    }

                    if( o == null ) {
                        try {
                            o = ctx.getNamingContext().lookup( name );
                        } catch( NamingException e ) {
                            // из env
                            o = ctx.getEnvironment().lookup( name );
                        }
                    }
                }
            } else {

                // для веб-сервисов ищем по WebService annotation
                if( fieldClass.getAnnotation( WebService.class ) != null ) {
                    ra = SERVICE_RESOURCE_ADAPTER;
                    o = ra.borrow( ctx, moduleId, resource, clazz, resourceClass, fieldClass, t );
                } else {
                    if( typeMap != null ) {
                        o = typeMap.get( resourceClass );
                    }
                    if( o == null ) {
                        try {
                            // The simple class name serves as the lookup name, so a field of type
                            // com.example.Foo is looked up as "Foo".
                            o = ctx.getNamingContext().lookup( resourceClass.getSimpleName() );
                        } catch( NamingException e ) {
                            // из env
                            o = ctx.getEnvironment().lookup( resourceClass.getSimpleName() );
                        }
                    }
                }
            }

            // An adapter found by name or type is not itself injected. The value it borrows is
            // injected instead, and the adapter is kept for commit and recycle.
            if( o instanceof ResourceAdapter<?> ) {
                ra = (ResourceAdapter<? super Object>) o;
                o = ra.borrow( ctx, moduleId, resource, clazz, resourceClass, fieldClass, t );
            }
        }

        logger.debug( new StringBuilder( "Inject to " ).append( f ).append( " " ).append( o ).toString() );

        if( o != null ) {
            // Access is opened only for non-public fields that are not already accessible.
            if( ! f.isAccessible() && ( f.getModifiers() & Modifier.PUBLIC ) == 0 ) {
                f.setAccessible( true );
            }

            // Plain values found without an adapter are not tracked, so commit and recycle leave
            // them alone.
            if( ra != null ) {
                entries.add( new Entry( t, f, o, ra ) );
            }

            // A null result leaves the field at whatever value it already held.
            f.set( t, o );
        }
    }

    /**
     * Делает commit.
     */
    public void commit()
    {
        // If one adapter's commit throws, as the JDBC adapter does on SQLException, the entries
        // after it are not committed.
        for( int i = 0, size = entries.size(); i < size; i++ ) {
            Entry e = entries.get( i );
            e.resourceAdapter.commit( e.resource );

        }
    }

    /**
     * recycle ресурсов.
     */
    @Override
    public void recycle()
    {
        for( int i = 0, size = entries.size(); i < size; i++ ) {
            Entry e = entries.get( i );
            e.resourceAdapter.recycle( e.resource );
        }
    }

    /**
     * Регистрирует ресурс.
     *
     * @param ra
     * @param resource
     */
    public void register(ResourceAdapter<?> ra, Object resource)
    {
        // Lets a resource obtained outside injection be committed and recycled along with the
        // injected ones.
        entries.add( new Entry( null, null, resource, (ResourceAdapter<? super Object>) ra ) );
    }

    /**
     * Регистрирует ресурс.
     *
     * @param type
     * @param key
     * @param resource
     */
    public void register(Class<?> type, String key, Object resource)
    {
        // One resource can be registered under both a type and a key. A later registration under
        // the same type or key replaces the earlier one.
        if( type != null ) {
            if( typeMap == null ) {
                typeMap = new HashMap<Class<?>, Object>( 8 );
            }
            typeMap.put( type, resource );
        }
        if( key != null ) {
            if( keyMap == null ) {
                keyMap = new HashMap<String, Object>( 8 );
            }
            keyMap.put( key, resource );
        }
    }
}
