/*
 * Boots a server process from an XML descriptor. main either sends a command to an instance that
 * is already running, over the admin port, or constructs Application. The constructor loads the
 * Setup, guards against a second process with the same app.id through check and running events,
 * and then walks the XML tree. Each bean element is built by reflection from named params, JNDI
 * entries or script expressions, then bound under its name in both the script engine and the JNDI
 * context, so later elements can refer to earlier ones. Lifecycle beans are queued with their
 * nested logging context and started in document order inside a temporary ServerContext once the
 * whole tree is read, and a shutdown hook stops them in reverse order.
 */
package ru.seltevo.bgbilling.kernel.application.server;

import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.tariff.TariffTreesCache;

import java.beans.ConstructorProperties;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.application.server.event.ApplicationRunningEvent;
import ru.seltevo.bgbilling.kernel.application.server.event.CheckApplicationRunEvent;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.SetupParam;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.bootstrap.Shutdown;
import ru.seltevo.common.jmx.AnnotatedMBean;
import ru.seltevo.common.jmx.MBeanAttribute;
import ru.seltevo.common.logging.NestedContext;
import ru.seltevo.common.worker.ThreadContext;
import ru.seltevo.common.worker.ThreadContextFactory;
import ru.seltevo.common.worker.WorkerThreadFactory;

/**
 * Инициализация ядра и приложения из одного общего описательного XML-файла.
 */
public class Application
    implements CommandListener
{
    public static AtomicInteger shutdownHookCount = new AtomicInteger();

    /**
     * Assigned in the constructor before the XML is processed, so code run while beans are being
     * built can already reach the instance through getInstance; it is null until a constructor has
     * run.
     */
    private static Application instance;

    public static Application getInstance()
    {
        return instance;
    }

    private static final Logger log = Logger.getLogger( Application.class );

    /**
     * Receives this instance and every bean that implements CommandListener; main passes a
     * listener bound to the admin port.
     */
    private final CommandPortListener commandPortListener;
    /**
     * Holds setup, each bean and each executor by name, and evaluates param texts, bean texts and
     * invoke calls.
     */
    private final ScriptEngine scriptEngine;
    private final Context env;
    private final Setup setup;

    /**
     * Pairs of {Lifecycle, nested context name} in the order the beans were built; started front
     * to back and stopped back to front.
     */
    private final List<Object[]> lifecycleList = new ArrayList<Object[]>();
    /**
     * Creation time of this instance, reported as uptime by the status command.
     */
    private Date startTime = new Date();

    /**
     * Objects already passed to AnnotatedMBean.register during startup, matched by equals and
     * hashCode, so each is registered once; emptied after the lifecycles start.
     */
    private Set<Object> annotatedMBeans = new HashSet<Object>();

    /**
     * Order matters here: Setup must be installed before app.id is read and before AlarmSender and
     * the JNDI environment are taken from it, and the XML is processed only after the
     * duplicate-instance listeners are in place. Any failure propagates out; main prints it and
     * exits with -1.
     */
    public Application( String fileName, final CommandPortListener commandPortListener )
        throws Throwable
    {
        this.commandPortListener = commandPortListener;

        ScriptEngineManager mgr = new ScriptEngineManager();
        // A JavaScript engine is preferred; processBean checks the engine's names to choose
        // between importPackage and Java-style import syntax.
        ScriptEngine scriptEngine = mgr.getEngineByName( "JavaScript" );
        if( scriptEngine == null )
        {
            scriptEngine = mgr.getEngineByName( "beanshell" );
        }
        this.scriptEngine = scriptEngine;

        // Installs the global Setup from fileName; the XML descriptor is the separate file
        // fileName + ".xml", parsed below.
        Setup.setSetup( new Setup( fileName ) );
        instance = this;
        setup = Setup.getSetup();

        final int appId = SetupParam.getApplicationId( setup );
        // A missing or non-positive app.id aborts startup, since the duplicate check below is
        // keyed on it.
        if( appId <= 0 )
        {
            throw new BGException( "Parameter app.id not defined in application XML!" );
        }

        // Reacts to any announcement that the same app.id is running: the error is logged and
        // System.exit(1) is called from a new thread rather than from inside the event callback.
        EventProcessor.getInstance().addListener( new EventListener<ApplicationRunningEvent>()
        {
            @Override
            public void notify( ApplicationRunningEvent e, EventListenerContext context )
            {
                if( appId == e.getApplicationId() )
                {
                    log.error( "Already running application with app.id=" + appId + "!!!" );

                    new Thread()
                    {
                        @Override
                        public void run()
                        {
                            System.exit( 1 );
                        }
                    }.start();
                }
            }
        }, ApplicationRunningEvent.class );
        // The check is published before this instance registers its own responder below, so this
        // instance is not yet listening for CheckApplicationRunEvent when the check goes out.
        EventProcessor.getInstance().publish( new CheckApplicationRunEvent( appId ) );

        // Answers later checks for the same app.id by announcing that this instance is running;
        // publish failures are only logged.
        EventProcessor.getInstance().addListener( new EventListener<CheckApplicationRunEvent>()
        {
            @Override
            public void notify( CheckApplicationRunEvent e, EventListenerContext context )
            {
                if( appId == e.getApplicationId() )
                {
                    try
                    {
                        EventProcessor.getInstance().publish( new ApplicationRunningEvent( appId ) );
                    }
                    catch( Throwable ex )
                    {
                        log.error( ex.getMessage(), ex );
                    }
                }
            }
        }, CheckApplicationRunEvent.class );

        AlarmSender.initSender( setup );
        env = Setup.getEnvironment();

        Document document = XMLUtils.parseDocument( new InputSource( new FileInputStream( fileName + ".xml" ) ),
            true );
        // Only the root element is handed on; application() decides from its name whether anything
        // is built.
        application( document.getDocumentElement() );

        // Registered after application() returns, so this instance serves status and gc only once
        // every lifecycle has started.
        commandPortListener.addListener( this );
    }

    /**
     * Инициализация приложения. Запуск компонентов приложения в соответствии с разметкой.
     *
     * @param element
     * @throws Throwable
     */
    private void application( Element element )
        throws Throwable
    {
        // Only a root named application is processed; any other root leaves the instance with no
        // beans and no shutdown hook.
        String context = null;
        if( "application".equals( element.getNodeName() ) )
        {
            // Регистрируем hook закрытия.
            Shutdown.addShutdownHook( new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // The list is copied before reversing so the hook does not reorder the
                        // shared field; reverse order stops each bean before the beans built ahead
                        // of it.
                        List<Object[]> lifecycleList = new ArrayList<Object[]>( Application.this.lifecycleList );
                        Collections.reverse( lifecycleList );
                        for( Object[] entry : lifecycleList )
                        {
                            Lifecycle lifecycle = (Lifecycle)entry[0];
                            String ctx = (String)entry[1];
                            // The context recorded when the bean was built is pushed again so
                            // stop-time log lines carry it.
                            if( ctx != null && ctx.trim().length() > 0 )
                            {
                                try
                                {
                                    NestedContext.push( ctx );
                                    log.info( "Stopping " + lifecycle );
                                    lifecycle.stop();
                                }
                                finally
                                {
                                    NestedContext.pop();
                                }
                            }
                            else
                            {
                                log.info( "Stopping " + lifecycle );
                                lifecycle.stop();
                            }
                        }
                    }
                    catch( Throwable e )
                    {
                        // Reached when any stop() throws; the lifecycles after it in the reversed
                        // order are then not stopped.
                        log.error( e.getMessage(), e );
                    }
                }
            } );

            // Binds this instance in JNDI under "application", and exposes setup to scripts so
            // that setup# texts can resolve to setup.get(key, null).
            env.bind( "application", this );
            scriptEngine.put( "setup", setup );

            // The root context attribute is pushed and not popped here, so it stays on
            // NestedContext for the rest of startup on this thread.
            context = element.getAttribute( "context" );
            if( context != null && context.length() > 0 )
            {
                NestedContext.push( context );
            }

            processChildren( element, context );

            // Lifecycles start only after the whole tree has been read, so each start() runs with
            // every bean of the document already built and bound.
            if( lifecycleList.size() > 0 )
            {
                // A temporary ServerContext, with the module id from setup and 0 as third
                // argument, is the thread context while starting; it is committed, then destroyed,
                // and the previous thread context is restored even when a start fails.
                ServerContext serverContext = new ServerContext( setup, SetupParam.getModuleId( setup ), 0 );
                ThreadContext parent = ThreadContext.get();
                serverContext.init();
                ThreadContext.set( serverContext );
                try
                {
                    for( Object[] entry : lifecycleList )
                    {
                        Lifecycle lifecycle = (Lifecycle)entry[0];
                        String ctx = (String)entry[1];
                        if( ctx != null && ctx.trim().length() > 0 )
                        {
                            try
                            {
                                NestedContext.push( ctx );
                                log.info( "Starting " + lifecycle );
                                lifecycle.start();
                                log.info( "Started " + lifecycle );
                                // Only lifecycles recorded with a non-blank context are scanned
                                // for MBeans after start; those without one are started but not
                                // scanned.
                                findMBeans( lifecycle, true );
                            }
                            finally
                            {
                                NestedContext.pop();
                            }
                        }
                        else
                        {
                            log.info( "Starting " + lifecycle );
                            lifecycle.start();
                            log.info( "Started " + lifecycle );
                        }
                    }
                    // Reached only when every start() returned; if one throws, commit is skipped,
                    // the later lifecycles are not started, and the error leaves the constructor.
                    serverContext.commit();
                }
                finally
                {
                    serverContext.destroy();
                    ThreadContext.set( parent );
                }
            }

            // The dedupe set is needed only during startup; this is not reached when a start
            // fails.
            annotatedMBeans.clear();
        }
    }

    /**
     * Разбор XML-элементов, десериализация описанного в них сервиса и регистрация его в JNDI.
     *
     * @param element
     * @throws Throwable
     */
    private void process( final Element element, String context )
        throws Throwable
    {
        try
        {
            // A context element pushes its name only around its own children; the name is also
            // passed down as the context argument.
            if( "context".equals( element.getNodeName() ) )
            {
                context = element.getAttribute( "name" );
                NestedContext.push( context );
                try
                {
                    processChildren( element, context );
                }
                finally
                {
                    NestedContext.pop();
                }
            }
            else if( "bean".equals( element.getNodeName() ) )
            {
                processBean( element );
            }
            else if( "scheduledExecutorService".equals( element.getNodeName() ) )
            {
                // Builds a scheduled pool whose threads take their name and context from the
                // attributes; the pool is put only into the script engine, not bound in JNDI.
                String name = element.getAttribute( "name" );
                String nestedContext = element.getAttribute( "context" );
                // corePoolSize falls back to 1, the default passed to Utils.parseInt.
                int corePoolSize = Utils.parseInt( element.getAttribute( "corePoolSize" ), 1 );
                if( nestedContext != null && nestedContext.length() > 0 )
                {
                    // The element's own context attribute replaces the inherited context for this
                    // pool's threads.
                    context = nestedContext;
                }
                String threadContextFactoryName = element.getAttribute( "threadContextFactory" );
                // threadContextFactory names a JNDI entry, defaulting to "threadContextFactory";
                // if the lookup fails, null is passed on to WorkerThreadFactory.
                if( Utils.isBlankString( threadContextFactoryName ) )
                {
                    threadContextFactoryName = "threadContextFactory";
                }
                @SuppressWarnings( "unchecked" )
                ThreadContextFactory<ThreadContext> threadContextFactory = null;
                try
                {
                    threadContextFactory = (ThreadContextFactory<ThreadContext>)env.lookup( threadContextFactoryName );
                }
                catch( NamingException e )
                {
                }
                ScheduledExecutorService threadPool = Executors.newScheduledThreadPool( corePoolSize,
                    new WorkerThreadFactory( name, context, threadContextFactory ) );
                scriptEngine.put( name, threadPool );
            }
        }
        catch( Throwable e )
        {
            // Each enclosing process call prints its own node name while rethrowing, so a failure
            // deep in the tree prints names from the innermost to the outermost node.
            System.err.println( "Error on node " + element.getAttribute( "name" ) );
            throw e;
        }
    }

    /**
     * Поиск и регистрация в JMX всех аннотированных MBean'ов.
     *
     * @param object
     */
    private void findMBeans( Object object, boolean recursive )
    {
        try
        {
            // Only fields declared by the runtime class itself are read, not inherited ones;
            // static fields are read too, since get ignores the instance for them.
            for( Field field : object.getClass().getDeclaredFields() )
            {
                // Accessibility is switched on just for the read and then restored to its prior
                // state.
                boolean wasAccessible = field.isAccessible();
                if( !wasAccessible )
                {
                    field.setAccessible( true );
                }
                Object fieldValue = field.get( object );
                field.setAccessible( wasAccessible );
                if( fieldValue != null && !fieldValue.getClass().isPrimitive() )
                {
                    // Each field value is registered once across the whole startup through the
                    // shared annotatedMBeans set.
                    if( !annotatedMBeans.contains( fieldValue ) )
                    {
                        annotatedMBeans.add( fieldValue );
                        AnnotatedMBean.register( fieldValue );
                    }

                    // With recursive set the scan goes exactly one level deeper: the field values'
                    // own fields are registered, but not theirs. The descent happens even for
                    // values registered earlier.
                    if( recursive )
                    {
                        findMBeans( fieldValue, false );
                    }
                }
            }
        }
        catch( Exception ex )
        {
            // Any reflection failure ends the scan of this object, leaving its later fields
            // unregistered; a failure in the nested call is handled there and does not stop this
            // loop.
            log.error( ex.getMessage(), ex );
        }
    }

    /**
     * Разбор XML-элемента с описанием java-бина. Десериализация описанного в нем сервиса и регистрация его в JNDI.
     *
     * @param element
     * @throws Throwable
     */
    private void processBean( Element element )
        throws Throwable
    {
        Class<?> clazz = null;
        String className = element.getAttribute( "class" );
        // A bean without a class attribute is built as a String.
        if( Utils.isBlankString( className ) )
        {
            className = String.class.getCanonicalName();
        }
        clazz = Class.forName( className );

        // Imports the packages of the bean class and its superclass into the script engine so
        // expressions can use simple class names: importPackage for a JavaScript engine,
        // Java-style import otherwise.
        if( scriptEngine.getFactory().getNames().contains( "javascript" ) )
        {
            scriptEngine.eval( "importPackage(Packages." + clazz.getPackage().getName() + ");" );
            if( clazz.getSuperclass() != null && !Object.class.equals( clazz.getSuperclass() ) )
            {
                scriptEngine.eval( "importPackage(Packages." + clazz.getSuperclass().getPackage().getName() + ");" );
            }
        }
        else
        {
            scriptEngine.eval( "import " + clazz.getPackage().getName() + ".*;" );
            if( clazz.getSuperclass() != null && !Object.class.equals( clazz.getSuperclass() ) )
            {
                scriptEngine.eval( "import " + clazz.getSuperclass().getPackage().getName() + ".*;" );
            }
        }

        String name = element.getAttribute( "name" );

        Object bean = null;

        String str;

        // A non-blank value attribute makes the bean that literal String whatever the class,
        // unless a later step replaces it.
        str = element.getAttribute( "value" );
        if( str != null && str.trim().length() > 0 )
        {
            bean = str;
        }

        Element constructorEl = XMLUtils.selectElement( element, "constructor" );

        // Named params come from the constructor child if there is one, otherwise from param
        // children of the bean element itself.
        Map<String, Object> properties = params( constructorEl != null ? constructorEl : element );

        String factoryMethod;
        // A factoryMethod attribute picks public methods by name. Each one annotated with
        // MethodProperties gets its arguments by name: from properties first, then from a JNDI
        // lookup of that name, else null.
        if( constructorEl != null &&
            ( factoryMethod = constructorEl.getAttribute( "factoryMethod" ) ) != null &&
            ( factoryMethod = factoryMethod.trim() ).length() > 0 )
        {
            List<Object> params = new ArrayList<Object>();
            // Only an annotated public method with the factory method name whose named params fit
            // is invoked. The params list is refilled for each candidate method.
            for( Method method : clazz.getMethods() )
            {
                MethodProperties methodProperties = method.getAnnotation( MethodProperties.class );
                if( methodProperties != null && method.getName().equals( factoryMethod ) )
                {
                    params.clear();
                    for( String paramName : methodProperties.value() )
                    {
                        Object paramValue = properties.get( paramName );
                        if( paramValue == null )
                        {
                            try
                            {
                                paramValue = env.lookup( paramName );
                            }
                            catch( NamingException e )
                            {
                            }
                        }
                        params.add( paramValue );
                    }
                    if( method.getParameterTypes().length == params.size() &&
                        checkConstructor( method.getParameterTypes(), params ) )
                    {
                        // Invoked with a null target, that is, as a static method; when several
                        // candidates fit, the last in getMethods order wins.
                        bean = method.invoke( null, params.toArray() );
                    }
                }
            }
            if( bean == null )
            {
                // Fallback: the no-argument static method with the factory method name is used.
                params.clear();
                for( Method method : clazz.getMethods() )
                {
                    // params is empty here, so only zero-parameter methods fit and
                    // checkConstructor has nothing to check.
                    if( Modifier.isStatic( method.getModifiers() ) &&
                        method.getName().equals( factoryMethod ) &&
                        method.getParameterTypes().length == params.size() &&
                        checkConstructor( method.getParameterTypes(), params ) )
                    {
                        bean = method.invoke( null, params.toArray() );
                    }
                }
            }
        }
        // Runs whether or not a value or factory method already produced a bean, so a fitting
        // ConstructorProperties constructor replaces it. Example: names {"host","port"} with a
        // param named host and a JNDI entry named port give the arguments [host value, port
        // entry].
        for( Constructor<?> constructor : clazz.getConstructors() )
        {
            ConstructorProperties constructorProperties = constructor.getAnnotation( ConstructorProperties.class );
            if( constructorProperties != null )
            {
                List<Object> params = new ArrayList<Object>();
                for( String paramName : constructorProperties.value() )
                {
                    Object paramValue = properties.get( paramName );
                    if( paramValue == null )
                    {
                        try
                        {
                            paramValue = env.lookup( paramName );
                        }
                        catch( NamingException e )
                        {
                        }
                    }
                    params.add( paramValue );
                }
                if( constructor.getParameterTypes().length == params.size() &&
                    checkConstructor( constructor.getParameterTypes(), params ) )
                {
                    bean = constructor.newInstance( params.toArray() );
                }
            }
        }
        // Constructors annotated with MethodProperties are tried only when nothing has produced a
        // bean yet, using the same lookup by name.
        if( bean == null )
        {
            for( Constructor<?> constructor : clazz.getConstructors() )
            {
                MethodProperties methodProperties = constructor.getAnnotation( MethodProperties.class );
                if( methodProperties != null )
                {
                    List<Object> params = new ArrayList<Object>();
                    for( String paramName : methodProperties.value() )
                    {
                        Object paramValue = properties.get( paramName );
                        if( paramValue == null )
                        {
                            try
                            {
                                paramValue = env.lookup( paramName );
                            }
                            catch( NamingException e )
                            {
                            }
                        }
                        params.add( paramValue );
                    }
                    if( constructor.getParameterTypes().length == params.size() &&
                        checkConstructor( constructor.getParameterTypes(), params ) )
                    {
                        bean = constructor.newInstance( params.toArray() );
                    }
                }
            }
        }

        // Trimmed text of the bean element; non-empty text triggers the positional step below even
        // when a bean already exists.
        str = XMLUtils.selectText( element, "text()" );
        if( str != null )
        {
            str = str.trim();
        }

        // Entered when a constructor element produced nothing by name, or when the element has
        // text. The positional arguments are then the constructor's params in document order, or
        // the one evaluated text.
        if( ( bean == null && constructorEl != null ) ||
            ( ( str != null && str.length() > 0 ) ) )
        {
            List<Object> params = new ArrayList<Object>();
            if( constructorEl != null )
            {
                // params() is evaluated again here, so param scripts run a second time; a repeated
                // param name keeps only its last value, in the position of its first occurrence.
                Map<String, Object> paramMap = params( constructorEl );
                for( Object object : paramMap.values() )
                {
                    params.add( object );
                }
            }
            else
            {
                // Example: the text setup#some.key becomes the script setup.get( "some.key", null
                // ), run against the setup put into the engine by application().
                if( str.startsWith( "setup#" ) )
                {
                    str = str.substring( 6 );
                    str = "setup.get( \"" + str + "\", null )";
                    params.add( scriptEngine.eval( str ) );
                }
                else
                {
                    params.add( scriptEngine.eval( str ) );
                }
            }
            // Every public constructor of the right arity is tried. checkConstructor converts
            // params in place and the list is shared by all candidates, so a later constructor
            // sees values already converted by an earlier match; the last match wins.
            for( Constructor<?> constructor : clazz.getConstructors() )
            {
                if( constructor.getParameterTypes().length == params.size() &&
                    checkConstructor( constructor.getParameterTypes(), params ) )
                {
                    bean = constructor.newInstance( params.toArray() );
                }
            }
        }
        if( bean == null )
        {
            // The last resort is the public no-argument constructor.
            bean = clazz.newInstance();
        }

        if( bean != null )
        {
            // Each invoke child calls the named no-argument method on the bean through the script
            // engine; "bean" is bound only for that call.
            for( Element invoke : XMLUtils.selectElements( element, "invoke" ) )
            {
                String method = invoke.getAttribute( "method" );
                if( method != null && method.length() > 0 )
                {
                    scriptEngine.put( "bean", bean );
                    scriptEngine.eval( "bean." + method + "();" );
                    scriptEngine.put( "bean", null );
                }
            }

            // Beans that handle commands are attached to the command port as they are built.
            if( bean instanceof CommandListener && commandPortListener != null )
            {
                commandPortListener.addListener( (CommandListener)bean );
            }
            // Lifecycle beans are queued with the nested context current at build time and scanned
            // for MBeans only after they start; other beans are scanned now.
            if( bean instanceof Lifecycle )
            {
                String context = NestedContext.get();
                lifecycleList.add( new Object[] { (Lifecycle)bean, context } );
            }
            else
            {
                findMBeans( bean, true );
            }
        }

        // A repeated name turns the binding into a List. The first repeat wraps the earlier bean
        // in a new list and rebinds it in JNDI and in the engine, and each later repeat appends:
        // three beans named x give [first, second, third]. An earlier value that is itself a List
        // is appended to as it is.
        Object old = scriptEngine.get( name );
        if( old != null )
        {
            if( !( old instanceof List<?> ) )
            {
                List<Object> params = new ArrayList<Object>();
                params.add( old );
                old = params;
                // replace bean on list
                env.unbind( name );
                scriptEngine.put( name, old );
                env.bind( name, old );
            }
            @SuppressWarnings( "unchecked" )
            List<Object> params = (List<Object>)old;
            params.add( bean );
        }
        else
        {
            scriptEngine.put( name, bean );
            env.bind( name, bean );
        }

        // The bean itself is registered too, unless the field scan already registered it.
        if( !annotatedMBeans.contains( bean ) )
        {
            annotatedMBeans.add( bean );
            AnnotatedMBean.register( bean );
        }
    }

    /**
     * Проверка на соответствие классов конструктора и переданных параметров.
     *
     * @param parameterTypes
     * @param params
     * @return
     */
    private boolean checkConstructor( Class<?>[] parameterTypes, List<Object> params )
    {
        // The first pass checks each position present in both. A non-null value that is not
        // assignable still passes if it is a Number bound for int or long, or any String; anything
        // else rejects the candidate, and nulls always pass. Example: an Integer for an int
        // parameter fails isAssignableFrom, since a primitive type is not assignable from its
        // wrapper, and passes by the Number rule; a Double for a double parameter is rejected.
        for( int i = 0, size = parameterTypes.length; i < size && i < params.size(); i++ )
        {
            if( params.get( i ) != null && !parameterTypes[i].isAssignableFrom( params.get( i ).getClass() ) )
            {
                if( ( params.get( i ) instanceof Number )
                    && ( int.class.equals( parameterTypes[i] ) || long.class.equals( parameterTypes[i] ) ) )
                {

                }
                else
                {
                    if( params.get( i ).getClass().equals( String.class ) )
                    {
                        continue;
                    }
                    System.err.println( "Incorrect parameter: " + i );
                    return false;
                }
            }
        }
        // The second pass, reached only after the first accepts, rewrites the caller's list:
        // Strings and Numbers not assignable to their type, and nulls, become Utils.convert to
        // that type. It reads params up to parameterTypes.length, so callers check for equal sizes
        // first.
        for( int i = 0, size = parameterTypes.length; i < size; i++ )
        {
            if( params.get( i ) != null )
            {
                // Исправляем параметры, чтобы они соответствовали конструктору.
                if( params.get( i ) instanceof String ||
                    params.get( i ) instanceof Number )
                {
                    if( !parameterTypes[i].isAssignableFrom( params.get( i ).getClass() ) )
                    {
                        params.set( i, Utils.convert( params.get( i ), parameterTypes[i] ) );
                    }
                }
            }
            else
            {
                params.set( i, Utils.convert( params.get( i ), parameterTypes[i] ) );
            }
        }
        return true;
    }

    /**
     * Collects param children into an insertion-ordered map by name. A non-empty value attribute
     * is kept as a literal String; otherwise the trimmed text is evaluated by the script engine,
     * with setup#key short for setup.get(key, null). A repeated name overwrites the value but
     * keeps its first position.
     */
    private Map<String, Object> params( Element element )
        throws ScriptException, XPathExpressionException, DOMException
    {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        if( element != null )
        {
            for( Element param : XMLUtils.selectElements( element, "param" ) )
            {
                String beanName = param.getAttribute( "name" );
                String value = param.getAttribute( "value" );
                String text = param.getTextContent().trim();

                if( value != null && value.length() > 0 )
                {
                    params.put( beanName, value );
                }
                else if( text.startsWith( "setup#" ) )
                {
                    text = text.substring( 6 );
                    text = "setup.get( \"" + text + "\", null )";
                    params.put( beanName, scriptEngine.eval( text ) );
                }
                else
                {
                    params.put( beanName, scriptEngine.eval( text ) );
                }
            }
        }
        return params;
    }

    /**
     * Only element children are processed, in document order, which fixes the build order of beans
     * and lifecycles; text, comment and other nodes are skipped.
     */
    private void processChildren( Element element, String context )
        throws Throwable
    {
        NodeList children = element.getChildNodes();
        for( int i = 0, size = children.getLength(); i < size; i++ )
        {
            Node node = children.item( i );
            if( node.getNodeType() == Node.ELEMENT_NODE )
            {
                process( (Element)node, context );
            }
        }
    }

    public CommandPortListener getCommandPortListener()
    {
        return commandPortListener;
    }

    public static void exit()
    {
        // Ends the JVM with status 0.
        System.exit( 0 );
    }

    public static void main( String[] args )
        throws FileNotFoundException, XPathExpressionException, IllegalArgumentException, ScriptException,
        InstantiationException, IllegalAccessException, InvocationTargetException, NamingException
    {
        if( args.length == 0 )
        {
            System.err.println( "Error: null arguments. Exit..." );
            System.exit( -1 );
        }

        int adminPort = -1;
        try
        {
            adminPort = Integer.parseInt( System.getProperty( "admin.port" ) );
        }
        catch( Exception e )
        {
        }
        if( adminPort <= 0 )
        {
            System.err.println( "Error: incorrect admin.port. Exit..." );
            System.exit( -2 );
        }

        try
        {
            String name = args[0];
            if( args.length > 1 )
            {
                // send command

                String host = "127.0.0.1";
                String[] cmd = Arrays.copyOfRange( args, 1, args.length );
                CommandPortListener.sendCommand( host, adminPort, cmd );
            }
            else
            {
                // start

                CommandPortListener commandPortListener = new CommandPortListener( null, adminPort );
                // main returns once the constructor has finished starting everything; the instance
                // stays reachable through getInstance.
                new Application( name, commandPortListener );
            }
        }
        catch( Throwable e )
        {
            e.printStackTrace();
            System.exit( -1 );
        }
    }

    @Override
    @MBeanAttribute
    public String getCommandsHelp()
    {
        // Lists the commands that executeCommand handles, one per line.
        return "status - show Application status\n" +
            "gc - call garbage collector\n";
    }

    @Override
    public String executeCommand( String cmd, String param )
    {
        // status reports uptime since construction, memory, tariff tree cache status and the Setup
        // pool status, and gc requests a collection; any other command returns an empty string.
        StringBuilder result = new StringBuilder();

        if( "status".equals( cmd ) )
        {
            result.append( "\n" );
            result.append( ServerUtils.uptimeStatus( startTime ) );
            result.append( "\n" );
            result.append( Utils.memoryStatus() );
            result.append( "\n" );
            result.append( "Trees in cache: " );
            result.append( TariffTreesCache.getCache().getCacheStatus() );
            result.append( "\n" );
            result.append( setup.getPoolStatus() );
        }
        else if( "gc".equals( cmd ) )
        {
            System.gc();
            result.append( "GC called" );
        }

        return result.toString();
    }
}
