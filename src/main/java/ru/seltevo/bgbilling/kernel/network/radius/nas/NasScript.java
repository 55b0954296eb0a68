/*
 * Turns a NAS's BeanShell script into four request hooks: pre- and post-processing for access and
 * accounting requests. The constructor checks which method names the script defines and picks one
 * of two modes. If none of the five known names is present, the whole script text is re-evaluated
 * for each request. Otherwise the script is evaluated once and each hook is bound to its named
 * method, falling back to processRequest. Callers then use the public invoker fields, which are
 * fixed after construction.
 */
package ru.seltevo.bgbilling.kernel.network.radius.nas;

import bsh.EvalError;
import bsh.Interpreter;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.script.common.bean.Script;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptInstance;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.logging.NestedContext;

public class NasScript
{
	private static final Logger logger = Logger.getLogger( NasScript.class );

	/**
	 * Does nothing and returns null; it overrides processRequest itself, so the error handling in
	 * NasScriptInvoker is bypassed too.
	 */
	public static final NasScriptInvoker INVOKER_NULL = new NasScriptInvoker() {
		@Override
		public Object processRequest( RadiusPacket request, RadiusPacket response, Connection con, Connection conSlave, DefaultServerSetup setup )
		{
			return null;
		}

		@Override
		public Object processRequestImpl( RadiusPacket request, RadiusPacket response, Connection con, Connection conSlave, DefaultServerSetup setup )
			throws EvalError
		{
			return null;
		}
	};

	final Script script;
	final Integer nasVendor;

	public final NasScriptInvoker preprocessAccessRequest;
	public final NasScriptInvoker postprocessAccessRequest;
	public final NasScriptInvoker preprocessAccountingRequest;
	public final NasScriptInvoker postprocessAccountingRequest;

	public NasScript( final Script scr, final Nas<?, ?, ?> nas )
	{
		script = scr;
		nasVendor = nas.getVendorCode();

		// A blank script yields no method names, which takes the per-request branch and ends with
		// every hook set to INVOKER_NULL.
		Set<String> methods = Utils.notBlankString( script.getScript() ) ? ScriptInstance.methodNames( script ) : java.util.Collections.<String>emptySet();

		NasScriptInvoker preprocessAccessRequest;
		NasScriptInvoker postprocessAccessRequest;
		NasScriptInvoker preprocessAccountingRequest;
		NasScriptInvoker postprocessAccountingRequest;

		if( (!methods.contains( "processRequest" )) && !methods.contains( "preprocessAccessRequest" )
			&& !methods.contains( "postprocessAccessRequest" ) && !methods.contains( "preprocessAccountingRequest" )
			&& !methods.contains( "postprocessAccountingRequest" ) )
		{
			NasScriptInvoker processRequest;
			if( Utils.notBlankString( script.getScript() ) )
			{
				// In this mode only the two preprocess hooks run the script; both postprocess
				// hooks do nothing.
				processRequest = new NasScriptInvoker() {
					@Override
					public Object processRequestImpl( RadiusPacket request, RadiusPacket response, Connection con, Connection conSlave,
						DefaultServerSetup setup ) throws EvalError
					{
						Object result = null;
						// NestedContext is popped in finally so a failing script does not leave
						// the "script" context pushed; a fresh Interpreter per call means no
						// script variables carry over between requests.
						NestedContext.push( "script" );
						try
						{
							// Создание интерпретатора
							Interpreter it = new Interpreter();

							// Кладем в контекст интерпретатора объекты запроса
							it.set( "request", request );
							it.set( "response", response );
							it.set( "con", con );
							it.set( "conSlave", conSlave );
							it.set( "setup", setup );
							it.set( "nasVendor", nasVendor );

							// вызываем скрипт
							result = it.eval( NasScript.this.script.getScript() );
						}
						finally
						{
							NestedContext.pop();
						}

						// The request is logged after the script has run, since the script
						// receives the request object itself.
						logger.info( new StringBuilder( "REQUEST_AFTER_SCRIPT:\n" )
							.append( request.toString() )
							.toString() );

						return result;
					}
				};
			}
			else
			{
				processRequest = INVOKER_NULL;
			}

			preprocessAccessRequest = processRequest;
			postprocessAccessRequest = INVOKER_NULL;
			preprocessAccountingRequest = processRequest;
			postprocessAccountingRequest = INVOKER_NULL;
		}
		else
		{
			try
			{
				// Top-level script code sees nas and nasVendor as variables; the per-request
				// values reach the script only as method arguments.
				Map<String, Object> vars = new HashMap<>( 8 );
				vars.put( "nas", nas );
				vars.put( "nasVendor", nasVendor );

				ScriptInstance instance = new ScriptInstance( script );
				instance.eval( System.out, System.err, vars );

				NasScriptInvoker processRequest;
				// processRequest, if defined, is the fallback for every hook not defined by name;
				// e.g. a script with only processRequest and postprocessAccountingRequest runs
				// processRequest for the other three hooks.
				if( methods.contains( "processRequest" ) )
				{
					processRequest = new NasScriptInvoker.Invoker( instance, "processRequest" );
				}
				else
				{
					processRequest = INVOKER_NULL;
				}

				if( methods.contains( "preprocessAccessRequest" ) )
				{
					preprocessAccessRequest = new NasScriptInvoker.Invoker( instance, "preprocessAccessRequest" );
				}
				else
				{
					preprocessAccessRequest = processRequest;
				}

				if( methods.contains( "postprocessAccessRequest" ) )
				{
					postprocessAccessRequest = new NasScriptInvoker.Invoker( instance, "postprocessAccessRequest" );
				}
				else
				{
					postprocessAccessRequest = processRequest;
				}

				if( methods.contains( "preprocessAccountingRequest" ) )
				{
					preprocessAccountingRequest = new NasScriptInvoker.Invoker( instance, "preprocessAccountingRequest" );
				}
				else
				{
					preprocessAccountingRequest = processRequest;
				}

				if( methods.contains( "postprocessAccountingRequest" ) )
				{
					postprocessAccountingRequest = new NasScriptInvoker.Invoker( instance, "postprocessAccountingRequest" );
				}
				else
				{
					postprocessAccountingRequest = processRequest;
				}
			}
			catch( EvalError e )
			{
				// If the script fails to evaluate, all four hooks become no-ops and the error is
				// only logged.
				NasScriptInvoker processRequest = INVOKER_NULL;
				preprocessAccessRequest = processRequest;
				postprocessAccessRequest = processRequest;
				preprocessAccountingRequest = processRequest;
				postprocessAccountingRequest = processRequest;

				logger.error( e.getMessage(), e );
			}
		}

		this.preprocessAccessRequest = preprocessAccessRequest;
		this.postprocessAccessRequest = postprocessAccessRequest;
		this.preprocessAccountingRequest = preprocessAccountingRequest;
		this.postprocessAccountingRequest = postprocessAccountingRequest;
	}
}
