/*
 * Binds event-script links to the event processor and runs the linked script classes when events
 * arrive. start runs once: it registers handlers that re-add or remove a listener when a link is
 * modified or deleted, then loads every link through the script service and registers a listener
 * per link with addOne. On each event, notify picks whether the script applies to the event's
 * contract, and runScript runs it, capturing output, errors and stack traces into the log and, if
 * enabled, the function process log. The threaded subclass runs scripts on a shared pool with a
 * time limit. Listeners compare by link id, which lets removal work through a dummy holding only
 * the id.
 */
package ru.seltevo.bgbilling.kernel.script.server;

import seltevo.billing.server.contract.bean.ContractScript;
import seltevo.billing.server.contract.bean.ContractScriptManager;
import seltevo.billing.server.script.bean.FunctionManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import javax.security.auth.Subject;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.container.service.server.ServiceFactory;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.LocalEvent;
import ru.seltevo.bgbilling.kernel.script.common.EventScriptService;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventScriptLink;
import ru.seltevo.bgbilling.kernel.script.server.dev.EventScript;
import ru.seltevo.bgbilling.kernel.script.server.dev.EventScriptBase;
import ru.seltevo.bgbilling.kernel.script.server.event.EventScriptLinkDeletedEvent;
import ru.seltevo.bgbilling.kernel.script.server.event.EventScriptLinkModifiedEvent;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.logging.NestedContext;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.worker.ThreadContext;
import ru.seltevo.common.worker.WorkerThreadFactory;

public class DynamicScriptEventListener 
	implements EventListener<Event>
{
	/**
	 * Logs under the ScriptEventListener category, so both listener kinds share one logger.
	 */
	private static final Logger logger = Logger.getLogger( ScriptEventListener.class );
	
	/**
	 * Supplies the id for equality, the script id for contract filtering, the class name to
	 * instantiate and the title for the process log.
	 */
	private final EventScriptLink link;
	private final boolean logProcess;

	/**
	 * Выполняет скрипт в отдельном потоке с ограничением времени выполнения
	 */
	public static final class ThreadedScriptEventListener
		extends DynamicScriptEventListener
	{
		/**
		 * One cached pool shared by all threaded listeners; it grows a thread per concurrent
		 * script and reuses idle ones.
		 */
		private final static ExecutorService executorService = Executors.newCachedThreadPool( new WorkerThreadFactory( "dyn-clss-evnt-lstnr", null, null ) );
		/**
		 * Upper bound passed to future.get; comes from the script.timeout setting, 600 by default.
		 */
		private final long seconds;

		public ThreadedScriptEventListener( EventScriptLink function, boolean logProcess, int timeoutSeconds )
			throws BGException
		{
			super( function, logProcess );
			this.seconds = timeoutSeconds;
		}

		@Override
		protected void runScriptImpl( final EventListenerContext context, final ConnectionSet set, final Event event,
											  final PrintStream outPrintStream, final PrintStream errPrintStream )
			throws Exception
		{
			// Captures the caller's JAAS Subject so the script runs under the same identity on the
			// pool thread via Subject.doAs.
			final Subject subject = Subject.getSubject( AccessController.getContext() );
			// Holds the pool thread only while the script runs, so the timeout handler can read
			// its stack and stop it.
			final AtomicReference<Thread> thread = new AtomicReference<Thread>();

			Future<Object> future = executorService.submit( new Callable<Object>()
			{
				@Override
				public Object call()
					throws Exception
				{
					thread.set( Thread.currentThread() );
					// keep origin context
					ThreadContext parentContext = ThreadContext.get();
					// Installs the event's context on the pool thread; restoring the previous one
					// in finally matters because pool threads are reused.
					ThreadContext.set( context );
					try
					{
						if( subject != null )
						{
							return Subject.doAs( subject, new PrivilegedExceptionAction<Object>()
							{
								@Override
								public Object run()
									throws Exception
								{
									// Calls the base implementation, which creates the script
									// instance and passes it the event.
									ThreadedScriptEventListener.super.runScriptImpl( context, set, event,
																									 outPrintStream,
																									 errPrintStream );
									return null;
								}
							} );
						}
						else
						{
							ThreadedScriptEventListener.super.runScriptImpl( context, set, event,
																							 outPrintStream,
																							 errPrintStream );
						}
					}
					finally
					{
						// Clearing under the same lock as the timeout handler keeps a thread from
						// being stopped after it has left the script and returned to the pool.
						synchronized( thread )
						{
							thread.set( null );
						}
						// restore origin context
						ThreadContext.set( parentContext );
					}
					return null;
				}
			} );
			try
			{
				// Script exceptions surface here as ExecutionException and propagate to runScript;
				// only a timeout is handled locally.
				future.get( seconds, TimeUnit.SECONDS );
			}
			catch( TimeoutException e )
			{
				synchronized( thread )
				{
					Thread worker = thread.get();
					// Replaces the timeout's stack trace with the worker's, so the logged error
					// shows where the script was stuck.
					if( worker != null )
						e.setStackTrace( worker.getStackTrace() );
					// После этого поток функции помечается как прерванный.
					future.cancel( true );
					// Interruption alone does not stop a script that ignores it, so the thread is
					// forcibly stopped after the cancel while it still runs this script.
					if( worker != null )
						worker.stop();
				}
				// Thrown after cancelling, so runScript logs it as an eval error and the process
				// log records the stack trace.
				throw new ExecutionException( "The script execution took more than "+ seconds + " seconds and was interrupted!", e );
			}
		}
	}

	/**
	 * Only stores its arguments; scripts are instantiated per event in runScriptImpl.
	 */
	public DynamicScriptEventListener( EventScriptLink link,
									   boolean logProcess )
		throws BGException
	{
		this.logProcess = logProcess;
		this.link = link;
	}

	@Override
	public int hashCode()
	{
		// Uses the link id, consistent with equals.
		return link.getId();
	}

	@Override
	public boolean equals( Object obj )
	{
		if( obj == null )
			return false;

		if( obj instanceof DynamicScriptEventListener )
		{
			// Only the link id counts, so a new listener for the same link equals the old one
			// regardless of timeout or logging settings.
			if( link.getId() == ((DynamicScriptEventListener) obj).link.getId() )
				return true;
			else
				return false;
		}

		return false;
	}
	
	@Override
	public void notify( Event e, EventListenerContext ctx )
	{
		// Tags log lines with "script"; popped in finally so the context is balanced on every
		// path.
		NestedContext.push( "script" );
		ConnectionSet connectionSet = ctx.getConnectionSet();
		// Remembers the connection's auto-commit mode so finally can restore it for later
		// listeners on the same set.
		boolean autoCommit = connectionSet.getAutoCommit();
		try
		{
			// With script.autoCommit on and a non-local event, each statement the script issues
			// commits on its own.
			if( AUTO_COMMIT && !(e instanceof LocalEvent) )
				connectionSet.setAutoCommit( true );
			// Contract id -1 means the event has no contract, so the script runs unconditionally;
			// otherwise it runs once for each contract script entry returned for the current date
			// whose script id matches, so two matching entries run it twice and none skips it.
			if(e.getContractId() !=-1)
			{
				List<ContractScript> listFunct = new ContractScriptManager( connectionSet.getConnection() ).getContractScriptList( e.getContractId(), new GregorianCalendar() );
				for(ContractScript contractScript : listFunct)
				{
					if(contractScript.getScriptId() == link.getScriptId())
					{
						runScript(ctx, connectionSet, e);
					}
				}
			}
			else
				runScript(ctx, connectionSet, e);
		}
		catch( Exception ex )
		{
			// Only the contract lookup or auto-commit change can throw here, since runScript
			// catches everything itself; failures are logged and swallowed.
			logger.error( ex.getMessage(), ex );
		}
		finally
		{
			connectionSet.setAutoCommit( autoCommit );
			NestedContext.pop();
		}
	}
	
	/**
	 * Buffers script output, errors and any stack trace in memory, then logs them after the run;
	 * catching Throwable keeps every script failure from reaching the event processor.
	 */
	private final void runScript( EventListenerContext ctx, ConnectionSet set, Event e)
	{

		long time = System.currentTimeMillis();
		ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
		ByteArrayOutputStream exept = new ByteArrayOutputStream();
		PrintStream outPrintStream = new PrintStream( out );
		PrintStream errPrintStream = new PrintStream( err );
		PrintStream exPrintStream = new PrintStream( exept );

		try
		{
			logger.info( "Caught event: " + e.getClass().getName() );
			runScriptImpl( ctx, set, e, outPrintStream, errPrintStream );
		}
		catch( Throwable ex )
		{
			logger.error( "Eval error: " + ex.getMessage(), ex );
			ex.printStackTrace( exPrintStream );
		}
		// For the threaded listener this includes waiting on the pool, up to the timeout.
		long processTime = System.currentTimeMillis() - time;
		logger.info( "Process time => " + processTime );

		// TODO: как правильно закрыть потоки?
		outPrintStream.flush();
		// Each non-empty buffer is logged separately, traces at error level.
		if( out.size() > 0 )
		{
			logger.info( out.toString() );
		}
		
		if( err.size() > 0 )
		{
			logger.info( err.toString() );
		}
		
		if( exept.size() > 0 )
		{
			logger.error( exept.toString() );
		}

		// Writes event time, contract id, link title, the three captured texts and duration
		// through FunctionManager using the same connection set.
		if( logProcess)
		{
			FunctionManager.logFunctionProcess( Setup.getSetup(), set, e.getTime(), e.getContractId(), link.getTitle(), 
												out.toString(), err.toString(), exept.toString(), "", processTime, logger );
		}
	}

	/**
	 * Создаёт экземпляр класса скрипта и передаёт ему событие
	 */
	protected void runScriptImpl( EventListenerContext ctx, ConnectionSet set,
								  Event event,
								  PrintStream outPrintStream,
								  PrintStream errPrintStream )
			throws Exception
	{
		try
		{
			// A new instance is created for every event from the link's class name, so scripts
			// keep no per-instance state between events.
			final EventScript scriptInstance = DynamicClassManager
					.getInstance()
					.newInstance( EventScript.class, link.getClassName() );

			// Only EventScriptBase subclasses receive the capture streams; other scripts' output
			// is not captured.
			if( scriptInstance instanceof EventScriptBase )
			{
				((EventScriptBase)scriptInstance).setErrorStream( errPrintStream );
				((EventScriptBase)scriptInstance).setOutputStream( outPrintStream );
			}
			
			scriptInstance.onEvent( event, Setup.getSetup(), set );
		}
		catch( Throwable e )
		{
			// Wrapping every Throwable, errors included, in Exception lets callers handle one
			// checked type.
			throw new Exception( e );
		}
	}

	/**
	 * Заглушка для удаления слушателя по ид связи
	 */
	private static class DummyDynamicScriptEventListener
			extends DynamicScriptEventListener
	{
		/**
		 * The link holds nothing but the id, so this object is good only for equality and hash
		 * lookups.
		 */
		public DummyDynamicScriptEventListener( int id )
			throws BGException
		{
			super( getLink( id ), false );
		}

		static EventScriptLink getLink( int id )
		{
			EventScriptLink link = new EventScriptLink();
			link.setId( id );
			return link;
		}
	}

	/**
	 * Set before any registration, so a second call logs an error and returns without registering
	 * duplicates.
	 */
	private static volatile boolean STARTED = false;
	/**
	 * Written once in start and read by every notify call.
	 */
	private static boolean AUTO_COMMIT = false;
	
	/**
	 * Занимаемся данайм тащемта, инициализацией процесса.
	 * @throws BGException
	 */
	public static final void start( boolean local )
			throws BGException
	{
		if( STARTED )
		{
			logger.error( "Already started" );
			return;
		}
		STARTED = true;

		// A timeout of 0 or more selects the threaded listener; a negative value runs scripts on
		// the event thread without a limit.
		final int timeout = Setup.getSetup().getInt( "script.timeout", 600 );
		final boolean logging = Setup.getSetup().getInt( "log.function.process", 0 ) > 0;
		// Local mode never enables auto-commit, matching notify, which only applies it to
		// non-local events.
		AUTO_COMMIT = !local && Setup.getSetup().getInt( "script.autoCommit", 0 ) > 0;
		

		// регистрация обработчика событий редактирования связи скрипта
		EventProcessor.getInstance().addListener( new EventListener<EventScriptLinkModifiedEvent>()
		{
			@Override
			public void notify( EventScriptLinkModifiedEvent e, EventListenerContext ctx )
			{
				NestedContext.push( "script" );

				if( logger.isInfoEnabled() )
					logger.info( "Script event link was modified. (Re)linking script..." );
					
				try
				{
					// Passing updateEmpty true refreshes the empty listener after each edit,
					// unlike the bulk load, which does it once at the end.
					addOne( e.getEventScriptLink(), logging, timeout, ctx.getConnection(), local, true );
				}
				catch( Exception ex )
				{
					logger.error( ex.getMessage(), ex );
				}
				finally
				{
					NestedContext.pop();
				}
			}
		}, EventScriptLinkModifiedEvent.class );

		// регистрация обработчика событий удаления связи скрипта
		EventProcessor.getInstance().addListener( new EventListener<EventScriptLinkDeletedEvent>()
		{
			@Override
			public void notify( EventScriptLinkDeletedEvent e, EventListenerContext ctx )
			throws BGException
			{
				NestedContext.push( "script" );

				if( logger.isInfoEnabled() )
					logger.info( "Script event function  was deleted." );

				try
				{
					// Removal works by link id only, so no link data needs loading.
					removeOne( e.getEventScriptLinkId(), ctx.getConnection(), local );
				}
				catch( BGException ex )
				{
					logger.error( ex.getMessage(), ex );
				}
				finally
				{
					NestedContext.pop();
				}
			}
		}, EventScriptLinkDeletedEvent.class );

		NestedContext.push( "script" );
		logger.info( "Starting DynamicScriptEventListener..." );

		ConnectionSet set = null;
		try
		{
			// A dedicated connection set for loading, recycled in finally whatever the outcome.
			set = ConnectionSet.newInstance( Setup.getSetup(), true );
			ServerContext ctx = new ServerContext( Setup.getSetup(), set, 0, 0 );

			final EventScriptService scriptWs = ServiceFactory.newService( ctx, EventScriptService.class, 0 );
			final List<EventScriptLink> links = scriptWs.getEventLinks();

			for( EventScriptLink link : links )
			{
				try
				{
					// A missing event class skips only that link; other exceptions abort the loop
					// and are logged below, while BGException propagates.
					addOne( link, logging, timeout, set.getConnection(), local, false );
				}
				catch( ClassNotFoundException ex )
				{
					logger.error( ex.getMessage(), ex );
				}
			}

			ScriptEventListener.updateEmptyListener(EventProcessor.getInstance(), set.getConnection(), local);

		}
		catch( BGException ex )
		{
			throw ex;
		}
		catch( Exception ex )
		{
			logger.error( ex.getMessage(), ex );
		}
		finally
		{
			if( set != null )
				set.recycle();
			NestedContext.pop();
		}
	}

	/**
	 * Добавление одной связи скрипта
	 * @param link - данные связи
	 * @param logging - логировать ли результаты выполнения
	 * @param timeout - таймаут выполнения скрипта
	 * @param con - соединение к БД
	 * @param local - признак обработки только локальных обработчиков
	 * @param updateEmpty - признак обработки пустого обработчика
	 * @throws BGException
	 * @throws ClassNotFoundException
	 * @throws URISyntaxException
	 */
	private static final void addOne(EventScriptLink link, boolean logging, int timeout, Connection con, boolean local, boolean updateEmpty)
			throws BGException, ClassNotFoundException, URISyntaxException
	{
		// The key is module or plugin, underscore, event URI: "p12_ru.x.E?a=1" gives plugin 12,
		// module -1, class ru.x.E and query "a=1"; "5_ru.x.E" gives module 5, plugin -1. Only the
		// text between the first and second underscore is used as the URI.
		String[] split = link.getEventKey().split( "_" );

		URI eventURI;
		String event;
		String query;

		{
			eventURI = new URI( split[1] );
			event = eventURI.getPath();
			query = eventURI.getQuery();
		}

		Class<? extends Event> clazz = Class.forName( event ).asSubclass( Event.class );
		// In local mode non-local event classes are skipped, and this return also skips the
		// empty-listener refresh.
		if( local && !LocalEvent.class.isAssignableFrom( clazz ) )
			return;

		DynamicScriptEventListener listener = null;
		if( timeout >= 0 )
			listener = new ThreadedScriptEventListener( link, logging, timeout );
		else
			listener = new DynamicScriptEventListener( link, logging );

		int moduleId = split[0].startsWith( "p" ) ? -1 : Utils.parseInt( split[0] );
		int pluginId = split[0].startsWith( "p" ) ? Utils.parseInt( split[0].substring( 1 ) ) : -1;

		EventProcessor ep = EventProcessor.getInstance();

		// Registers under the event class with module or plugin id and the URI query; since
		// listeners for the same link compare equal, removeOne can later match this one.
		ep.updateListener( listener, Class.forName( event ).asSubclass( Event.class ), moduleId,
						   pluginId, query );
		
		if(updateEmpty){
			ScriptEventListener.updateEmptyListener(ep, con, local);
		}
	}

	/**
	 * Удаление одной связи скрипта
	 * @param linkId - ид связи
	 * @param con - соединение
	 * @param local - признак обработки только локальных обработчиков
	 * @throws BGException
	 */
	private static final void removeOne( int linkId, Connection con, boolean local )
		throws BGException
	{
		// Equal by link id to the registered listener, so it identifies which listener to remove.
		DynamicScriptEventListener listener = new DummyDynamicScriptEventListener( linkId );
		EventProcessor ep = EventProcessor.getInstance();
		ep.removeListener( listener );
		// Refreshes the empty listener after removal, as addOne does after an edit.
		ScriptEventListener.updateEmptyListener(ep, con, local);
	}
	
}
