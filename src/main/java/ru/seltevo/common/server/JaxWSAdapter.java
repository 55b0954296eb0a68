package ru.seltevo.common.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.apache.log4j.Logger;

import com.sun.xml.ws.api.BindingID;
import com.sun.xml.ws.api.WSBinding;
import com.sun.xml.ws.api.server.BoundEndpoint;
import com.sun.xml.ws.api.server.Container;
import com.sun.xml.ws.api.server.InstanceResolver;
import com.sun.xml.ws.api.server.Invoker;
import com.sun.xml.ws.api.server.Module;
import com.sun.xml.ws.api.server.WSEndpoint;
import com.sun.xml.ws.binding.BindingImpl;
import com.sun.xml.ws.transport.http.servlet.ServletAdapter;
import com.sun.xml.ws.transport.http.servlet.ServletAdapterList;

/**
 * Servlet front-end of JAX-WS RI endpoints that are created on demand: handle() asks the subclass
 * for the ServletAdapter of the request path (getTarget) and lets it serve the request, SOAP
 * calls and "?wsdl" alike. Subclasses make adapters with createServletAdapter().
 */
public abstract class JaxWSAdapter
{
	private static final Logger logger = Logger.getLogger( JaxWSAdapter.class );

	/**
	 * Splits paths at '/'.
	 */
	protected final Pattern patternSlash = Pattern.compile( "/" );

	protected final ServletContext servletContext;

	private final ServletAdapterList adapterList;

	private final Container container;

	public JaxWSAdapter( ServletContext servletContext )
	{
		this.servletContext = servletContext;
		this.adapterList = servletContext != null ? new ServletAdapterList( servletContext ) : new ServletAdapterList();
		// Module handed out through the container; its endpoint list is copy-on-write so it can be
		// read while being added to.
		final Module module = new Module()
		{
			private final List<BoundEndpoint> endpoints = new CopyOnWriteArrayList<BoundEndpoint>();

			@Override
			public List<BoundEndpoint> getBoundEndpoints()
			{
				return endpoints;
			}
		};
		// Container of every endpoint made here; it answers ServletContext and Module only, and
		// null for any other SPI type.
		this.container = new Container()
		{
			@Override
			public <S> S getSPI( Class<S> spiType )
			{
				if( spiType == ServletContext.class )
				{
					// Null when this adapter was made without a servlet context.
					return spiType.cast( JaxWSAdapter.this.servletContext );
				}
				if( spiType == Module.class )
				{
					return spiType.cast( module );
				}
				return null;
			}
		};
	}

	public ServletContext getServletContext()
	{
		return servletContext;
	}

	/**
	 * Adapter serving the path (the request's path info); null when there is none.
	 */
	protected abstract ServletAdapter getTarget( String pathInfo, HttpServletRequest request );

	/**
	 * Serves the request with the adapter of its path; 404 when there is none.
	 */
	public void handle( HttpServletRequest request, HttpServletResponse response )
		throws ServletException, IOException
	{
		// Null when the request has no extra path; passed to getTarget as is.
		String pathInfo = request.getPathInfo();
		ServletAdapter target;
		try
		{
			// A RuntimeException here becomes a 500 with its message; checked exceptions
			// propagate.
			target = getTarget( pathInfo, request );
		}
		catch( RuntimeException e )
		{
			logger.error( "Error creating endpoint for " + pathInfo + ": " + e.getMessage(), e );
			response.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage() );
			return;
		}
		if( target == null )
		{
			logger.warn( "No web service endpoint for " + pathInfo );
			response.sendError( HttpServletResponse.SC_NOT_FOUND, "No web service endpoint for " + pathInfo );
			return;
		}
		// The endpoint's class loader is the context loader during the call, so classes the
		// service loads through it resolve from its own loader; the old one is restored even on
		// exceptions.
		ClassLoader old = Thread.currentThread().getContextClassLoader();
		ClassLoader endpointLoader = target.getEndpoint().getImplementationClass().getClassLoader();
		try
		{
			// Bootstrap classes have a null loader; then the current context loader stays.
			if( endpointLoader != null )
			{
				Thread.currentThread().setContextClassLoader( endpointLoader );
			}
			target.handle( servletContext, request, response );
		}
		finally
		{
			Thread.currentThread().setContextClassLoader( old );
		}
	}

	/**
	 * Endpoint of the implementation class published under the URL pattern (path below the web
	 * application's context, e.g. "/executer/kernel/Contract"), with a new invoker of
	 * createInstanceResolver() and the handlers of setHandlers().
	 */
	protected ServletAdapter createServletAdapter( Class<?> implementorClass, String name, String urlPattern )
	{
		return createServletAdapter0( implementorClass, name, urlPattern );
	}

	private <T> ServletAdapter createServletAdapter0( Class<T> implementorClass, String name, String urlPattern )
	{
		ClassLoader old = Thread.currentThread().getContextClassLoader();
		// Bootstrap classes have a null loader, so the current context loader is passed to
		// getClassLoader instead.
		ClassLoader parent = implementorClass.getClassLoader() != null ? implementorClass.getClassLoader() : old;
		try
		{
			Thread.currentThread().setContextClassLoader( getClassLoader( parent ) );

			InstanceResolver<T> resolver = createInstanceResolver( implementorClass );
			Invoker invoker = resolver.createInvoker();

			WSBinding binding = BindingImpl.create( BindingID.parse( implementorClass ) );
			List<Handler> handlers = new ArrayList<Handler>();
			setHandlers( handlers );
			// Set before the endpoint is created so it starts with these handlers.
			if( !handlers.isEmpty() )
			{
				binding.setHandlerChain( handlers );
			}

			WSEndpoint<T> endpoint = WSEndpoint.create( implementorClass, true, invoker, null, null, container, binding, null,
				null, (org.xml.sax.EntityResolver)null, true );

			// handlers of a @HandlerChain annotation replace the binding's chain: add ours again
			if( !handlers.isEmpty() )
			{
				// Ours are appended after the annotation's; contains uses equals, which for
				// LoggingHandler is identity.
				List<Handler> chain = new ArrayList<Handler>( endpoint.getBinding().getHandlerChain() );
				boolean changed = false;
				for( Handler h : handlers )
				{
					if( !chain.contains( h ) )
					{
						chain.add( h );
						changed = true;
					}
				}
				// The chain is set again only when a handler was added.
				if( changed )
				{
					endpoint.getBinding().setHandlerChain( chain );
				}
			}

			logger.info( "Web service " + implementorClass.getName() + " published at " + urlPattern );

			// Registered in the adapter list under the name and URL pattern.
			return adapterList.createAdapter( name, urlPattern, endpoint );
		}
		finally
		{
			Thread.currentThread().setContextClassLoader( old );
		}
	}

	/**
	 * Resolver of the service instances: the class's @InstanceResolverAnnotation one, or one
	 * instance for all requests.
	 */
	protected <T> InstanceResolver<T> createInstanceResolver( Class<T> clazz )
	{
		InstanceResolver<T> result = createFromInstanceResolverAnnotation( clazz );
		if( result == null )
		{
			result = InstanceResolver.createDefault( clazz );
		}
		return result;
	}

	/**
	 * The resolver named by an annotation of the class (annotated with
	 * InstanceResolverAnnotation); null if it has none.
	 */
	protected <T> InstanceResolver<T> createFromInstanceResolverAnnotation( Class<T> clazz )
	{
		return InstanceResolver.createFromInstanceResolverAnnotation( clazz );
	}

	/**
	 * Class loader in effect while an endpoint is created; parentClassLoader is the
	 * implementation class's loader.
	 */
	protected ClassLoader getClassLoader( ClassLoader parentClassLoader )
	{
		// The parent itself by default, so endpoints load through their own class's loader.
		return parentClassLoader;
	}

	/**
	 * Whether SOAP messages are written to the log.
	 */
	protected boolean isLoggingEnabled()
	{
		return false;
	}

	/**
	 * Adds the handlers of new endpoints to the list; here the logging handler when logging is
	 * enabled.
	 */
	protected void setHandlers( List<Handler> list )
	{
		// Called once per new endpoint, so each endpoint gets its own LoggingHandler.
		if( isLoggingEnabled() )
		{
			list.add( new LoggingHandler() );
		}
	}

	/**
	 * Writes incoming and outgoing messages without attachments to the log (INFO).
	 */
	private static class LoggingHandler
		implements SOAPHandler<SOAPMessageContext>
	{
		private static final Logger wsLogger = Logger.getLogger( "ws" );

		@Override
		public Set<QName> getHeaders()
		{
			// Null: this handler processes no SOAP headers.
			return null;
		}

		@Override
		public boolean handleMessage( SOAPMessageContext context )
		{
			log( context );
			// True, so logging never stops a message.
			return true;
		}

		@Override
		public boolean handleFault( SOAPMessageContext context )
		{
			log( context );
			return true;
		}

		@Override
		public void close( MessageContext context )
		{}

		private void log( SOAPMessageContext context )
		{
			try
			{
				// On this server side outbound means a response; a missing property counts as a
				// request.
				Boolean outbound = (Boolean)context.get( MessageContext.MESSAGE_OUTBOUND_PROPERTY );
				StringBuilder sb = new StringBuilder( outbound != null && outbound ? "response " : "request " );
				Object path = context.get( MessageContext.PATH_INFO );
				if( path != null )
				{
					sb.append( path );
				}
				// Messages with attachments log only the direction and path.
				if( context.getMessage().countAttachments() == 0 )
				{
					ByteArrayOutputStream bos = new ByteArrayOutputStream( 512 );
					context.getMessage().writeTo( bos );
					// The bytes are read as UTF-8, whatever encoding the message declares.
					sb.append( '\n' ).append( new String( bos.toByteArray(), "UTF-8" ) );
				}
				wsLogger.info( sb.toString() );
			}
			catch( Exception e )
			{
				// A logging error is only logged; the handler still returns true and the message
				// goes on.
				logger.error( e.getMessage(), e );
			}
		}
	}
}
