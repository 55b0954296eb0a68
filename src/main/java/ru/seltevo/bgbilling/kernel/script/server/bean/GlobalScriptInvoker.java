/*
 * Runs script classes by name, loading them through DynamicClassManager. The first invoke runs a
 * GlobalScript inside a ConnectionSet and streams supplied by the caller. The command-line form
 * splits a string into a class name and arguments and passes them to the name-and-array form. That
 * form pushes a new ServerContext for the thread and runs either a GlobalScript or a static main
 * method. It commits only if the run returns normally and pops the context in finally.
 */
package ru.seltevo.bgbilling.kernel.script.server.bean;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.kernel.script.server.dev.GlobalScript;
import ru.seltevo.bgbilling.kernel.script.server.dev.GlobalScriptBase;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Выполнение не зарегистрированных в базе скриптов.
 */
public class GlobalScriptInvoker
{	
	private static final Logger logger = Logger.getLogger( GlobalScriptInvoker.class );
	/**
	 * Адрес - имя класса.
	 * @param set Контекст выполнения.
	 * @throws Throwable 
	 */
	public static void invoke( String className, ConnectionSet set, PrintStream out, PrintStream err, ParameterMap params )
		throws Throwable
	{
		GlobalScript script = DynamicClassManager.getInstance().newInstance( GlobalScript.class, className );
		
		// Streams and parameters are wired only into GlobalScriptBase subclasses; any other
		// GlobalScript receives just the setup and the connection set.
		if( script instanceof GlobalScriptBase )
		{
		    ((GlobalScriptBase)script).setErrorStream( err );
		    ((GlobalScriptBase)script).setOutputStream( out );
		    ((GlobalScriptBase)script).setParams( params );
		}
		
		Setup setup = Setup.getSetup();
		script.execute( setup, set );
	}
	
	public static void invoke( String command )
		throws Exception
	{
	    List<String> args = new ArrayList<String>();
	    
	    // Each match is one token: a double-quoted run keeps its spaces but drops its quotes
	    // (group 1), and otherwise the token runs up to the next whitespace (group 2). For
	    // 'MyScript "a b" c' this gives MyScript, a b and c.
	    Matcher m = Pattern.compile( "(?:\\A|[\\s]*)(?:(?:\"(.+?)\")|(?:(.+?)))(?:[\\s]|\\z)" ).matcher( command );
	    while( m.find() )
	    {
	        String k = m.group( 1 );
	        if( k == null )
	            k = m.group( 2 );
	        
	        args.add( k );
	    }
	    
	    // An empty command produces no match, because every token needs at least one character,
	    // and it is rejected with the command as the message.
	    if( args.size() == 0 )
	        throw new IllegalArgumentException( command );
	    
	    // The first token becomes the class name, and the rest, here 'a b' and 'c', become the
	    // argument array.
	    String className = args.remove( 0 );
	    invoke( className, args.toArray( new String[args.size()] ) );
	}
	
	/**
	 * Адрес - имя класса.
	 * @throws Exception 
	 */
	public static void invoke( String className, String[] args )
		throws Exception
	{
		Class<?> clazz = DynamicClassManager.getInstance().loadClass( className );

		if( GlobalScript.class.isAssignableFrom( clazz ) )
		{
			GlobalScript script = (GlobalScript)clazz.newInstance();
			Setup setup = Setup.getSetup();
			
			ServerContext context = new ServerContext( setup, 0, 0 );
			// The previous thread context is kept when the new one is pushed, so finally can
			// restore it however execution ends.
			ThreadContext parentContext = ServerContext.push( context );
			
			// Script output is collected in memory and reaches the log only after the run.
			ByteArrayOutputStream outBaos = new ByteArrayOutputStream();
			PrintStream out = new PrintStream( outBaos );
			ByteArrayOutputStream errBaos = new ByteArrayOutputStream();
			PrintStream err = new PrintStream( errBaos );
			
			try
			{
			    if( script instanceof GlobalScriptBase )
	            {
	                ((GlobalScriptBase)script).setErrorStream( err );
	                ((GlobalScriptBase)script).setOutputStream( out );
	                Map<String, String> data = new HashMap<String, String>();
	                // Each argument becomes a parameter key with a null value, so 'a b' and 'c'
	                // give {a b=null, c=null}, and a repeated argument collapses into one key.
	                for( String arg : args )
	                {
	                    data.put( arg, null );
	                }
	                ((GlobalScriptBase)script).setParams( new ParameterMap.DefaultParameterMap( data ) );
	            }
	            
	            script.execute( setup, context.getConnectionSet() );
	            
                // Commit is reached only when execute returns without throwing; an exception skips
                // it and leaves through finally.
                context.commit();
			}
			finally
			{
				ThreadContext.pop( context, parentContext );
				out.flush();
                err.flush();
                // Standard output is logged at info level and error output at error level, each
                // only if the script wrote something to it.
                if( outBaos.size() > 0 )
                    logger.info( outBaos.toString() );
                if( errBaos.size() > 0 )
                    logger.error( errBaos.toString() );
			}
		}
		else
		{
		    Setup setup = Setup.getSetup();
            
            ServerContext context = new ServerContext( setup, 0, 0 );
            ThreadContext parentContext = ServerContext.push( context );
            try
            {
                // Any other class needs a public static main(String[]); otherwise getMethod throws
                // after the context is pushed, and finally still pops it.
                Method main = clazz.getMethod( "main", String[].class );
                // The cast to Object passes the whole array as main's single argument instead of
                // spreading it as varargs.
                main.invoke( null, (Object)args );
                
                context.commit();
            }
            finally
            {
                ThreadContext.pop( context, parentContext );
            }
		}
	}
}
