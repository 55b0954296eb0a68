/*
 * Links billing script functions to event types, so that each event runs the scripts bound to it.
 * start registers a handler for script-modification events and performs a first relinkFunctions
 * pass. That pass reads event types and functions from the database, builds a listener per
 * function through linkFunction, and registers it with the EventProcessor singleton while holding
 * that singleton's monitor. After linking, updateEmptyListener attaches a shared no-op listener to
 * queue event types that still have no listener. On each event a listener runs its script either
 * directly or, with a configured timeout, on a pooled thread; captured output is logged and
 * optionally stored through FunctionManager.
 */
package ru.seltevo.bgbilling.kernel.script.server;

import seltevo.billing.server.contract.bean.ContractScript;
import seltevo.billing.server.contract.bean.ContractScriptManager;
import seltevo.billing.server.script.bean.Function;
import seltevo.billing.server.script.bean.FunctionManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.security.auth.Subject;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.bgbilling.kernel.event.EventKey;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.LocalEvent;
import ru.seltevo.bgbilling.kernel.event.QueueEvent;
import ru.seltevo.bgbilling.kernel.script.common.ScriptFunctionModifiedEvent;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventType;
import ru.seltevo.bgbilling.kernel.script.server.bean.EventTypeManager;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptInstance;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.logging.NestedContext;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.worker.ThreadContext;
import ru.seltevo.common.worker.WorkerThreadFactory;

/**
 * One listener per Function. equals and hashCode look only at the function and the exact class, so
 * a freshly built listener compares equal to an earlier one for the same function; linkFunction
 * relies on this when it hands the new object to removeListener.
 */
public class ScriptEventListener
    implements EventListener<Event>
{
    private static final Logger logger = Logger.getLogger(ScriptEventListener.class);

    private final DefaultServerSetup setup;
    private final Function function;
    private final ScriptInstance scriptInstance;
    /**
     * When true, every run, including a failed one, is also recorded through
     * FunctionManager.logFunctionProcess, together with its output, errors, stack traces, warnings
     * and duration.
     */
    private final boolean logProcess;

    /**
     * Strategy for scripts without an onEvent method: the whole script is evaluated again on every
     * event, with the event, setup and both connections bound as the variables event, setup, con
     * and conSlave.
     */
    static class Worker
    {
        final ScriptInstance scriptInstance;

        public Worker(ScriptInstance scriptInstance)
        {
            this.scriptInstance = scriptInstance;
        }

        public Object runScriptImpl(DefaultServerSetup setup, ConnectionSet cs, Event e, PrintStream out, PrintStream err)
            throws Exception
        {
            logger.warn("You are using old function definition! Use \"void onEvent( e, setup, con, conSlave ) {}\" instead!");

            // A capacity of 8 with the default 0.75 load factor holds six entries before resizing,
            // so these four bindings never trigger a rehash.
            Map<String, Object> map = new HashMap<String, Object>( 8 );
            map.put( "event", e );
            map.put( "setup", setup );
            map.put( "con", cs.getConnection() );
            map.put( "conSlave", cs.getSlaveConnection() );

            return scriptInstance.eval( out, err, map );
        }
    }

    /**
     * Strategy for scripts that define onEvent: only that method is called, with arguments in the
     * order event, setup, connection, slave connection. init must have evaluated the script first
     * so that the method exists in the interpreter.
     */
    static final class Invoker
        extends Worker
    {
        public Invoker(ScriptInstance scriptInstance)
        {
            super( scriptInstance );
        }

        @Override
        public Object runScriptImpl(DefaultServerSetup setup, ConnectionSet cs, Event e, PrintStream out, PrintStream err)
            throws Exception
        {
            return scriptInstance.invoke(
                "onEvent", new Object[] { e, setup, cs.getConnection(), cs.getSlaveConnection() }, out, err );
        }
    }

    /**
     * Shared by init and runScript; it caps the deprecation scan at roughly the first hundred runs
     * of this listener, after which the scan is skipped.
     */
    private final AtomicInteger checkCount = new AtomicInteger();
    private final Worker worker;

    /**
     * Single placeholder listener shared by all event types without a script; it stays null if its
     * construction threw, and the error is logged.
     */
    private static final ScriptEventListener EMPTY_LISTENER;

    /**
     * Guards start against a second call; AUTO_COMMIT below is fixed there and then read by every
     * notify.
     */
    private static volatile boolean STARTED = false;
    private static boolean AUTO_COMMIT = false;

    static
    {
        ScriptEventListener l;
        try
        {
            // The empty listener gets a Function that has only id -1 set and a null setup. Its
            // notify and init are no-ops, so neither is ever used.
            l = new EmptyScriptEventListener();
        }
        catch( BGException e )
        {
            l = null;
            logger.error( e.getMessage(), e );
        }
        EMPTY_LISTENER = l;
    }

    public ScriptEventListener(DefaultServerSetup setup, Function function, boolean logProcess)
        throws BGException
    {
        this.setup = setup;
        this.logProcess = logProcess;
        this.function = function;

        this.scriptInstance = new ScriptInstance( function );
        // A null script also selects Invoker, which is exactly what the empty listener's function
        // gets. Only a present script lacking onEvent falls back to per-event evaluation.
        if( function.getScript() != null && !ScriptInstance.methodExist( function, "onEvent" ) )
            worker = new Worker( scriptInstance );
        else
            worker = new Invoker( scriptInstance );
    }

    public void init()
        throws BGException
    {
        try
        {
            // для интерфейса с onEvent скрипт выполняется один раз при инициализации
            if( worker instanceof Invoker )
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ByteArrayOutputStream err = new ByteArrayOutputStream();

                PrintStream pout = new PrintStream( out );
                PrintStream perr = new PrintStream( err );

                StringBuilder warnings = new StringBuilder();

                Throwable ex = null;
                try
                {
                    // Evaluating with no bindings defines onEvent and any top-level state once;
                    // later events only invoke the method.
                    scriptInstance.eval( pout, perr, null );
                    if( checkCount.get() < 100 )
                    {
                        checkCount.incrementAndGet();
                        ScriptInstance.DeprecatedCheker.checkOnDeprecated( scriptInstance.getInterpreter(), scriptInstance, warnings );
                    }
                }
                catch( Throwable t )
                {
                    ex = t;
                }

                pout.flush();
                perr.flush();

                if( out.size() > 0 )
                    logger.info( out.toString() );
                if( err.size() > 0 )
                    logger.error( err.toString() );
                // The error is rethrown only after the captured output has been logged, so script
                // prints made before the failure are not lost. The outer catch then wraps it with
                // the script text.
                if( ex != null )
                    throw ex;
            }
        }
        catch( Throwable ex )
        {
            throw new BGException( "Error init script event listener for " + scriptInstance.getScript(), ex );
        }
    }

    @Override
    public final int hashCode()
    {
        // Matches equals: a null function hashes to 31, otherwise to 31 plus the function's hash.
        final int prime = 31;
        int result = 1;
        result = prime * result + ( ( function == null ) ? 0 : function.hashCode() );
        return result;
    }

    @Override
    public final boolean equals( Object obj )
    {
        if( this == obj )
            return true;
        if( obj == null )
            return false;
        // Exact class comparison means a threaded and a plain listener for the same function are
        // not equal.
        if( getClass() != obj.getClass() )
            return false;
        ScriptEventListener other = (ScriptEventListener) obj;
        if( function == null )
        {
            if( other.function != null )
                return false;
        }
        else if( !function.equals( other.function ) )
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        return String.valueOf( function );
    }

    @Override
    public void notify( Event e, EventListenerContext ctx )
    {
        NestedContext.push( "script" );

        ConnectionSet cs = ctx.getConnectionSet();
        // The original auto-commit mode is saved so the finally block can restore it on the shared
        // connection set, whatever the script did.
        boolean autoCommit = cs.getAutoCommit();

        try
        {
            // Auto-commit is forced only for non-local events and only when start enabled it from
            // the script.autoCommit setting.
            if( AUTO_COMMIT && !( e instanceof LocalEvent ) )
                cs.setAutoCommit( true );

            // A contract id of -1 means the event is not tied to a contract, so the script runs
            // once. Otherwise it runs once for every active contract script entry (checked against
            // the current date) whose script id matches; two matching entries would give two runs.
            if( e.getContractId() != -1 )
            {
                for( ContractScript contractScript : new ContractScriptManager( cs.getConnection() )
                    .getContractScriptList( e.getContractId(), new GregorianCalendar() ) )
                {
                    if( contractScript.getScriptId() == function.getScriptId() )
                    {
                        runScript( ctx, cs, e );
                    }
                }
            }
            else
            {
                runScript( ctx, cs, e );
            }
        }
        catch( Exception ex )
        {
            // Failures are logged and never propagated, so one script cannot break event dispatch
            // for other listeners.
            logger.error( ex.getMessage(), ex );
        }
        finally
        {
            cs.setAutoCommit( autoCommit );
            NestedContext.pop();
        }
    }

    /**
     * Wraps a single run: it times it, captures stdout and stderr into memory, collects
     * deprecation warnings and exception traces, then logs everything.
     */
    private final void runScript( EventListenerContext ctx, ConnectionSet cs, Event e )
    {
        long time = System.currentTimeMillis();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();

        PrintStream pout = new PrintStream( out );
        PrintStream perr = new PrintStream( err );

        StringBuilder warnings = new StringBuilder();
        StringWriter exceptions = new StringWriter();
        try
        {
            logger.info( "Caught event: " + e.getClass().getName() );

            // Dispatches to the overridable hook, so ThreadedScriptEventListener can add its
            // timeout without changing the capture and logging done here.
            runScript( setup, ctx, cs, e, pout, perr );

            if( checkCount.get() < 100 )
            {
                checkCount.incrementAndGet();
                ScriptInstance.DeprecatedCheker.checkOnDeprecated( scriptInstance.getInterpreter(), scriptInstance, warnings );
            }
        }
        catch( Throwable ex )
        {
            logger.error( "Eval error: " + ex.getMessage(), ex );
            // The stored text is the message, a newline, then the full stack trace; it goes to
            // logFunctionProcess as the exceptions column.
            exceptions.append( ex.getMessage() ).append( "\n" );
            ex.printStackTrace( new PrintWriter( exceptions ) );
        }
        // The measured time covers the script and the deprecation scan, not the log writing that
        // follows.
        long processTime = System.currentTimeMillis() - time;
        logger.info( "Process time => " + processTime );

        pout.flush();
        perr.flush();

        if( out.size() > 0 )
            logger.info( out.toString() );
        if( err.size() > 0 )
            logger.error( err.toString() );

        if( logProcess )
        {
            FunctionManager.logFunctionProcess(
                setup, cs, e.getTime(), e.getContractId(), function.getTitle(), out.toString(), err.toString(),
                exceptions.toString(), warnings.toString(), processTime, logger );
        }
    }

    /**
     * Subclass hook; the base version runs the worker on the calling thread.
     */
    protected Object runScript(DefaultServerSetup setup, EventListenerContext ctx, ConnectionSet cs, Event e, PrintStream out, PrintStream err)
        throws Exception
    {
        return worker.runScriptImpl(setup, cs, e, out, err);
    }

    /**
     * No-op listener registered on unlinked queue event types. updateEmptyListener attaches it to
     * queue events that have no script listener.
     */
    private static final class EmptyScriptEventListener
        extends ScriptEventListener
    {
        public EmptyScriptEventListener()
            throws BGException
        {
            super( null, nullFunction(), false );
        }

        private static Function nullFunction()
        {
            Function result = new Function();
            result.setId( -1 );
            return result;
        }

        @Override
        public void init()
            throws BGException
        {
            // do nothing
        }

        @Override
        public void notify( Event e, EventListenerContext cs )
        {
            // do nothing
        }

        @Override
        public String toString()
        {
            return "EmptyScriptEventListener";
        }
    }

    /**
     * Only event types whose id is not an integer are used; those ids are class-name URIs. With
     * local set, only LocalEvent subclasses are kept.
     */
    private static Set<EventKey> getEventTypeKeys( Connection con, boolean local )
    {
        Set<EventKey> eventTypes = new HashSet<EventKey>();

        // Argument -1 is passed to fetch the event type list; the filtering below decides which
        // entries count.
        List<EventType> eventTypeList = new EventTypeManager( con ).getEventTypeList( -1 );

        for( EventType e : eventTypeList )
        {
            if( Utils.parseInt( e.getEventId(), -1 ) == -1 )
            {
                EventKey eventKey = parse( e.getModuleId(), e.getEventId() );
                if( eventKey != null && (!local || LocalEvent.class.isAssignableFrom( eventKey.clazz )) )
                    eventTypes.add( eventKey );
            }
        }

        return eventTypes;
    }

    /**
     * The URI path names the event class and the URI query becomes the key's query. A module value
     * of the form p followed by digits gives the plugin id from those digits; any other value
     * gives plugin id -1. A missing class is logged at info level, and a class that is not an
     * Event fails asSubclass and is logged as an error; both return null.
     */
    private static EventKey parse(String moduleIdOrPluginId, String eventType)
    {
        try
        {
            URI eventURI = new URI( eventType );
            String event = eventURI.getPath();
            String query = eventURI.getQuery();

            Class<?> clazz = Class.forName( event );
            Class<? extends Event> eventClazz = clazz.asSubclass( Event.class );

            int moduleId = Utils.parseInt( moduleIdOrPluginId, -1 );

            int pluginId;
            if( moduleIdOrPluginId.startsWith( "p" ) )
                pluginId = Utils.parseInt( moduleIdOrPluginId.substring( 1 ), -1 );
            else
                pluginId = -1;

            return new EventKey( eventClazz, moduleId, pluginId, query );
        }
        catch( ClassNotFoundException ex )
        {
            logger.info( "Skip event type " + eventType + ". Class not found for this application." );
        }
        catch( Throwable ex )
        {
            logger.error( ex.getMessage(), ex );
        }

        return null;
    }

    private static ScriptEventListener linkFunction( DefaultServerSetup setup, Function f, Set<EventKey> eventTypes, boolean logProcess )
        throws BGException
    {
        // Timeout in seconds, 600 when unset. A negative value selects the plain listener without
        // a thread or timeout.
        final int timeout = setup.getInt( "script.timeout", 600 ); // 10 минут по умолчанию

        // Copied so the caller's set, reused across every function in one relink pass, is not
        // altered.
        eventTypes = new HashSet<EventKey>( eventTypes );

        List<EventKey> links = new ArrayList<EventKey>();
        List<String> keys = new ArrayList<String>();

        for( String s : f.getEventTypeIdList() )
        {
            // Each entry is split on underscores. Entries whose second part parses as an integer
            // are skipped, and only entries naming a known event type are linked. For example
            // "0_SomeEvent?x" parses with module 0 and query x.
            String[] ss = s.split( "_" );
            if( ss.length > 1 )
            {
                int contractId = Utils.parseInt( ss[1], -1 );
                if( contractId == -1 )
                {
                    EventKey eventKey = parse( ss[0], ss[1] );
                    if( eventKey != null && eventTypes.contains( eventKey ) )
                    {
                        links.add( eventKey );
                        // The string keys mirror the EventKeys and are what removeListener takes.
                        keys.add( EventProcessor.getKey( eventKey.clazz, eventKey.moduleId, eventKey.pluginId, eventKey.query ) );
                    }
                }
            }
        }

        ScriptEventListener l;
        if( timeout >= 0 )
            l = new ThreadedScriptEventListener( setup, f, logProcess, timeout );
        else
            l = new ScriptEventListener( setup, f, logProcess );

        // init runs only when something was linked, so a function with no valid links is never
        // evaluated. A failure here throws before any registration.
        if( links.size() > 0 )
            l.init();// для определений тут может кидаться ошибка

        EventProcessor p = EventProcessor.getInstance();
        // All registry changes happen under the processor's monitor, the same lock relinkFunctions
        // and updateEmptyListener hold, so the remove and re-add steps are not interleaved with
        // another relink.
        synchronized( p )
        {
            p.removeListener( l, keys );

            for( EventKey key : links )
            {
                if( !QueueEvent.class.isAssignableFrom( key.clazz ) )
                    logger.warn( "Linking script event listener to not queue event." );
                p.updateListener( l, key.clazz, key.moduleId, key.pluginId, key.query );
            }
        }

        // null tells the caller nothing was linked; it then logs nothing for this function.
        if( links.size() > 0 )
            return l;

        return null;
    }

    public static void start( final DefaultServerSetup setup, final boolean local )
        throws BGException
    {
        if( STARTED )
        {
            logger.error( "Already started" );
            return;
        }

        STARTED = true;
        // Auto-commit is enabled only on a non-local server whose script.autoCommit setting is
        // positive.
        AUTO_COMMIT = !local && Setup.getSetup().getInt( "script.autoCommit", 0 ) > 0;

        // Any script-function change triggers a full relink of every function, not only the
        // changed one.
        EventProcessor.getInstance().addListener( new EventListener<ScriptFunctionModifiedEvent>() {
            @Override
            public void notify(ScriptFunctionModifiedEvent message, EventListenerContext ctx) {
                NestedContext.push( "script" );
                logger.info( "Script event function  was modified. (Re)linking function..." );
                try
                {
                    relinkFunctions( setup, local );
                }
                catch( BGException e )
                {
                    logger.error( e.getMessage(), e );
                }
                finally
                {
                    NestedContext.pop();
                }
            }
        }, ScriptFunctionModifiedEvent.class );

        NestedContext.push( "script" );
        logger.info( "Starting ScriptEventListener..." );
        try
        {
            relinkFunctions( setup, local );
        }
        finally
        {
            NestedContext.pop();
        }
    }

    private static void relinkFunctions( final DefaultServerSetup setup, final boolean local )
        throws BGException
    {
        logger.info( "Relinking script functions." );

        // Read on every pass, so a changed setting applies at the next relink.
        boolean logProcess = setup.getInt( "log.function.process", 0 ) > 0;

        Connection con = setup.getDBConnectionFromPool();
        try
        {
            EventProcessor p = EventProcessor.getInstance();
            // The monitor is held across loading and linking every function and refreshing the
            // empty listener, so the registry changes together. The pooled connection is released
            // in finally even when a step throws.
            synchronized( p )
            {
                Set<EventKey> eventTypes = getEventTypeKeys( con, local );
                List<Function> functions = new FunctionManager( con ).getEventProcessFunctions();

                for( Function f : functions )
                {
                    if( logger.isInfoEnabled() )
                        logger.debug( "Try linking " + f );

                    try
                    {
                        ScriptEventListener l = linkFunction( setup, f, eventTypes, logProcess );
                        if( logger.isInfoEnabled() && l != null )
                            logger.info( "Linked " + f );
                    }
                    catch( BGException e )
                    {
                        logger.error( "ERROR link " + f + ". " + e.getMessage(), e );
                    }
                }

                updateEmptyListener( p, con, local );
            }
        }
        finally
        {
            ServerUtils.closeConnection( con );
        }
    }

    /**
     * Non-local only. The empty listener is first removed from all types, then reattached to every
     * queue, non-local event type that no other listener serves. For example, with types {A, B}
     * and only A listened to, B receives the empty listener if it is such a queue event.
     */
    public static void updateEmptyListener( EventProcessor p, Connection con, boolean local )
        throws BGException
    {
        synchronized( p )
        {
            if( local )
                return;

            p.removeListener( EMPTY_LISTENER );

            Set<EventKey> eventTypes = getEventTypeKeys( con, local );

            List<EventKey> events = p.getListeningEventKeys();

            for( EventKey key : events )
                eventTypes.remove( key );

            for( EventKey key : eventTypes )
            {
                if( QueueEvent.class.isAssignableFrom( key.clazz ) && !LocalEvent.class.isAssignableFrom( key.clazz ) )
                {
                    if( logger.isDebugEnabled() )
                        logger.debug( "Add empty listener to " + key );
                    p.updateListener( EMPTY_LISTENER, key.clazz, key.moduleId, key.pluginId, key.query );
                }
            }
        }
    }

    /**
     * Runs each script on a pooled thread and gives up after the configured number of seconds. The
     * caller's security subject and the listener context are carried onto that thread.
     */
    public static final class ThreadedScriptEventListener
        extends ScriptEventListener
    {
        /**
         * A cached pool shared by all threaded listeners; it grows with the number of concurrent
         * runs and reuses idle threads.
         */
        private static final ExecutorService executorService = Executors.newCachedThreadPool(
            new WorkerThreadFactory( "scrpt-evnt-lstnr", null, null ) );

        private final long seconds;

        public ThreadedScriptEventListener( DefaultServerSetup setup, Function function, boolean logProcess, int timeout )
            throws BGException
        {
            super( setup, function, logProcess );
            this.seconds = timeout;
        }

        @Override
        protected Object runScript(final DefaultServerSetup setup, final EventListenerContext context,
                                   final ConnectionSet connectionSet, final Event event, final PrintStream outPrintStream, final PrintStream errPrintStream)
            throws Exception
        {
            // The caller's Subject is captured on this thread because the pool thread has its own
            // access context; doAs re-applies it there.
            final Subject subject = Subject.getSubject( AccessController.getContext() );

            // Set by the task once it starts. It gives the timeout path the worker thread for its
            // stack trace and for stopping it.
            final AtomicReference<Thread> thread = new AtomicReference<Thread>();

            Future<Object> future = executorService.submit(
                new Callable<Object>() {
                    @Override
                    public Object call()
                        throws Exception
                    {
                        thread.set( Thread.currentThread() );

                        // The pooled thread's previous context is restored in finally, because the
                        // thread is reused for unrelated work.
                        final ThreadContext parentContext = ThreadContext.get();
                        ThreadContext.set( context );
                            try
                            {
                                if( subject != null )
                                {
                                    return Subject.doAs( subject, new PrivilegedExceptionAction<Object>() {
                                        @Override
                                        public Object run()
                                            throws Exception
                                        {
                                            return ThreadedScriptEventListener.super.runScript(
                                                setup, context, connectionSet, event, outPrintStream, errPrintStream );
                                        }
                                    } );
                                }
                                else
                                {
                                    return ThreadedScriptEventListener.super.runScript(
                                        setup, context, connectionSet, event, outPrintStream, errPrintStream );
                                }
                            }
                            finally
                            {
                                ThreadContext.set( parentContext );
                            }
                    }
                } );
            try
            {
                // A script exception arrives as ExecutionException; the private runScript catches
                // it and logs it along with the script output.
                return future.get( seconds, TimeUnit.SECONDS );
            }
            catch( TimeoutException e )
            {
                // The TimeoutException gets the worker thread's current stack, so the log shows
                // where the script was running. The task is then cancelled with interruption, and
                // the thread is forcibly stopped.
                e.setStackTrace( thread.get().getStackTrace() );
                future.cancel( true );
                thread.get().stop();
                throw new ExecutionException( "The script execution took more than " + seconds + " seconds and was interrupted!", e );
            }
        }
    }
}
