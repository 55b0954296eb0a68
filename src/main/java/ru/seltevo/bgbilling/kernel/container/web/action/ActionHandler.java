/*
 * Runs one operation of an action class per request. handle picks the operation name and turns
 * reflection and setup errors into BGException. handleImpl creates the action, builds its
 * ActionContext over a new ConnectionSet, injects ids, setup and connection, and installs the
 * context as the thread context. The class's ActionInfo then runs postConstruct, the operation and
 * preDestroy in that order.
 */
package ru.seltevo.bgbilling.kernel.container.web.action;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.managed.AbstractManagedBeanInfoManager;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.worker.ThreadContext;
import ru.seltevo.common.xml.strategy.MarshallerStrategy;

public class ActionHandler extends AbstractManagedBeanInfoManager<ActionInfo, AbstractAction>
{

	private static final Logger logger = Logger.getLogger( ActionHandler.class );

	private final Context env;

	final MarshallerStrategy strategy;

	/**
	 * Gives each action class its own ActionInfo that shares this handler's marshalling strategy.
	 */
	@Override
	protected ActionInfo newManagedBeanInfo( Class<? extends AbstractAction> clazz )
	{
		return new ActionInfo( strategy, clazz );
	}

	public ActionHandler( MarshallerStrategy strategy )
	{
		Context ctx;
		try
		{
			// If the naming environment cannot be looked up, env stays null and is passed to every
			// context as null.
			ctx = Setup.getEnvironment();
		}
		catch( NamingException e )
		{
			//TODO log.
			ctx = null;
		}
		env = ctx;
		this.strategy = strategy;
	}

	public void handle(
			Class<? extends AbstractAction> clazz,
			Setup setup,
			Object webMode,
			final Element rootNode,
			final HttpServletRequest request,
			final HttpServletResponse response,
			final ServletContext servletContext,
			final int cid,
			final int userId
					) throws Exception
	{
		// TODO: реализовать через ServletFilter? (в addBean добавить анотацию или опцию?)
		String operation = request.getParameter( "operation" );
		// A missing or blank operation parameter selects the "execute" method.
		if( Utils.isBlankString( operation ) )
			operation = "execute";

		request.setAttribute( "operation", operation );
		try
		{
			handleImpl( clazz, operation, setup, webMode, rootNode, request, response, servletContext, cid, userId );
		}
		catch( InstantiationException e )
		{
			logger.error( "Exception in " + clazz.getName() + ":" + operation );
			throw new BGException( "Ошибка инициализации действия", e );
		}
		catch( NoSuchMethodException e )
		{
			logger.error( "Exception in " + clazz.getName() + ":" + operation );
			throw new BGException( "Операция " + operation + " не найдена", e );
		}
		catch( InvocationTargetException e )
		{
			// A BGMessageException thrown by the operation is rethrown unwrapped, keeping its
			// message for the user; any other cause is wrapped.
			if( e.getCause() instanceof BGMessageException )
			{
				throw (BGMessageException)e.getCause();
			}
			logger.error( "Exception in " + clazz.getName() + ":" + operation );
			throw new BGException( "Произошла ошибка", e.getCause() );
		}
		catch( NamingException e )
		{
			logger.error( "Exception in " + clazz.getName() + ":" + operation );
			throw new BGException( "Произошла ошибка", e );
		}
		catch( JAXBException e )
		{
			logger.error( "Exception in " + clazz.getName() + ":" + operation );
			throw new BGException( "Произошла ошибка", e );
		}
	}

	private void handleImpl(
			final Class<? extends AbstractAction> clazz,
			String operation,
			final Setup setup,
			Object webMode,
			final Element rootNode,
			final HttpServletRequest request,
			final HttpServletResponse response,
			final ServletContext servletContext,
			final int cid,
			final int userId
					) throws Exception
	{

		ActionRequest req = new ActionRequest( request );
		// The module id comes from the request, not from the caller: with no "mid" parameter it is
		// -1.
		int mid = req.getInt( "mid", -1 );
		// Saved before any work so the finally block can restore the caller's thread context even
		// on failure.
		final ThreadContext parentContext = ThreadContext.get();
		final AbstractAction action = clazz.newInstance();
		ActionContext context = null;
		try
		{
			// Set before the method lookup, so the attribute exists even when the operation is not
			// found.
			request.setAttribute( "dataMap", action.dataMap );
			final ActionInfo instance = getManagedBeanInfo( clazz );
			final Method method = instance.getMethod( operation );

			context = new ActionContext( env, setup, ConnectionSet.newInstance( setup, false ), mid, userId, request, response, servletContext, webMode, rootNode, instance );
			// Fields are injected only after init; the connection and module setup are read from
			// the context.
			context.init();
			action.context = context;
			action.req = req;
			action.con = context.getConnection();

			action.userId = userId;
			action.mid = mid;
			action.cid = cid;
			action.setup = setup;
			action.moduleSetup = context.getModuleSetup();

			// Installed before postConstruct so the lifecycle hooks and the operation can reach
			// the context through ThreadContext.
			ThreadContext.set( context );

			instance.postConstruct( context, mid, action );
			try
			{
				// TODO : чекнуть все что бросают BGMessageException!!! используют дальше
				instance.invoke( rootNode, action, method );
				// Reached only when invoke returns normally; an exception skips the commit but
				// still runs preDestroy and destroy.
				context.commit();
			}
			finally
			{
				instance.preDestroy( action );
			}
		}
		finally
		{
			// The context stays null if its construction failed, and destroy is then skipped.
			if( context != null )
			{
				context.destroy();
			}
			ThreadContext.set( parentContext );
		}
	}
}
