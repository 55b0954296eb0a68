/*
 * Evaluates BeanShell scripts held in Script objects and later calls the methods those scripts
 * define. Static helpers check script text through a helper BeanShell script loaded from the
 * classpath. An instance is used in order: eval creates a fresh Interpreter, binds variables, runs
 * the script and keeps the interpreter, its global This and two ThreadedPrintStream wrappers in
 * fields. invoke then calls script methods through that This, sending their output to the caller's
 * streams for that call only, and recycle drops the state. The no-stream invoke also logs buffered
 * output and, on its first 100 calls, reports deprecated classes and methods that the interpreter
 * has resolved, read by reflection from BshClassManager.
 */
package ru.seltevo.bgbilling.kernel.script.server.bean;

import seltevo.billing.server.script.bean.event.Event;

import bsh.BshClassManager;
import bsh.EvalError;
import bsh.Interpreter;
import bsh.This;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.script.common.bean.Script;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.common.io.ThreadedPrintStream;

/**
 * Работа со скриптами
 */
public class ScriptInstance
{
    private final static Logger logger = Logger.getLogger( ScriptInstance.class );

    /**
     * Thrown by the validator to report a script error; the four position fields stay 0 unless
     * their setters are called.
     */
    public static class ValidationException
        extends Exception
    {
        private int beginLine;
        private int beginColumn;
        private int endLine;
        private int endColumn;

        public ValidationException()
        {}

        public ValidationException( String message, Throwable cause )
        {
            super( message, cause );
        }

        public ValidationException( String message )
        {
            super( message );
        }

        public int getBeginLine()
        {
            return beginLine;
        }

        public void setBeginLine( int beginLine )
        {
            this.beginLine = beginLine;
        }

        public int getBeginColumn()
        {
            return beginColumn;
        }

        public void setBeginColumn( int beginColumn )
        {
            this.beginColumn = beginColumn;
        }

        public int getEndLine()
        {
            return endLine;
        }

        public void setEndLine( int endLine )
        {
            this.endLine = endLine;
        }

        public int getEndColumn()
        {
            return endColumn;
        }

        public void setEndColumn( int endColumn )
        {
            this.endColumn = endColumn;
        }
    }

    /**
     * Валидатор скриптов
     */
    private static ScriptValidator validator = null;

    /**
     * Проверка скрипта на корректность. В случае наличие ошибок выбрасывается исключение.
     * @param script
     * @throws ValidationException
     */
    public static synchronized void validateScript( Script script )
        throws ValidationException
    {
        try
        {
            // The validator is built only on the first call. A fresh interpreter runs the helper
            // script, and getInterface exposes its global namespace as ScriptValidator, so the
            // script's own validateScript method answers each call. Later calls reuse it, and the
            // class lock keeps two threads from building it at once.
            if( validator == null )
            {
                Interpreter it = new Interpreter();
                InputStream is =
                    ScriptInstance.class.getResourceAsStream( "/ru/seltevo/bgbilling/kernel/script/server/bsh/bshHelper.bsh" );
                it.eval( new InputStreamReader( is, "UTF-8" ) );
                validator = (ScriptValidator)it.getInterface( ScriptValidator.class );
            }
            validator.validateScript( new StringReader( script.getScript() ) );
        }
        catch( ValidationException ex )
        {
            throw ex;
        }
        catch( Exception ex )
        {
            // Any other failure, including failure to load the helper script, is only logged, and
            // the method returns normally, just as when the script passes.
            logger.error( ex.getMessage(), ex );
        }
    }

    /**
     * Global This of a second interpreter that ran the same helper script; it is loaded separately
     * from validator and cached by getBshHelper after first use.
     */
    private static This bshHelper = null;

    private static synchronized This getBshHelper()
        throws UnsupportedEncodingException, EvalError
    {
        // Reads the cache once into a local; if it is null, a new interpreter evaluates the helper
        // script and its global namespace is both stored and returned.
        This result = bshHelper;
        if( result == null )
        {
            Interpreter it = new Interpreter();
            InputStream is =
                ScriptInstance.class.getResourceAsStream( "/ru/seltevo/bgbilling/kernel/script/server/bsh/bshHelper.bsh" );
            it.eval( new InputStreamReader( is, "UTF-8" ) );
            bshHelper = result = it.getNameSpace().getGlobal( it );
        }
        return result;
    }

    /**
     * Проверка на наличие метода в скрипте.
     */
    public static synchronized boolean methodExist( Script script, String method )
    {
        try
        {
            // The helper's methodExist receives the script source and the method name.
            // Boolean.TRUE.equals turns a null or non-Boolean result into false, and any exception
            // is logged and also yields false.
            return Boolean.TRUE.equals( getBshHelper().invokeMethod(
                "methodExist", new Object[] { new StringReader( script.getScript() ), method } ) );
        }
        catch( Exception ex )
        {
            logger.error( ex.getMessage(), ex );
            return false;
        }
    }

    /**
     * Список методов в скрипте.
     */
    @SuppressWarnings( "unchecked" )
    public static synchronized Set<String> methodNames( Script script )
    {
        try
        {
            // Returns the set built by the helper's methodNames; on any failure it logs and
            // returns null rather than an empty set, so callers must check for null.
            return (Set<String>)getBshHelper().invokeMethod(
                "methodNames", new Object[] { new StringReader( script.getScript() ) } );
        }
        catch( Exception ex )
        {
            logger.error( ex.getMessage(), ex );
            return null;
        }
    }

    /**
     * Проверка использования в скрипте устаревших классов и методов.
     */
    public static class DeprecatedCheker
    {
        /**
         * Private BshClassManager fields holding the methods the interpreter has resolved, read by
         * reflection; a field stays null if its lookup failed, and then checkOnDeprecated does
         * nothing.
         */
        private static final Field resolvedStaticMethodsField;
        private static final Field resolvedObjectMethodsField;
        static
        {
            Field resolvedStaticMethods = null;
            Field resolvedObjectMethods = null;
            try
            {
                resolvedStaticMethods = BshClassManager.class.getDeclaredField( "resolvedStaticMethods" );
                resolvedStaticMethods.setAccessible( true );
                resolvedObjectMethods = BshClassManager.class.getDeclaredField( "resolvedObjectMethods" );
                resolvedObjectMethods.setAccessible( true );

                // проверка на совместимость
                resolvedStaticMethods.getType().asSubclass( Hashtable.class );
                resolvedObjectMethods.getType().asSubclass( Hashtable.class );
            }
            catch( Throwable e )
            {
                // A failed lookup leaves its local null. A field whose type is not a Hashtable
                // makes asSubclass throw ClassCastException, which is printed here, and the fields
                // found so far are still stored.
                e.printStackTrace();
            }
            resolvedStaticMethodsField = resolvedStaticMethods;
            resolvedObjectMethodsField = resolvedObjectMethods;
        }

        /**
         * Appends one warning line per deprecated entry of col and also logs it. The declaring
         * class is tested first, so a method foo of a deprecated class a.B gives the line "name:
         * using deprecated class [a.B]". Only when the class is not deprecated is the method's own
         * annotation tested, and then Method.toString is printed. Every element must be a
         * java.lang.reflect.Method, or the cast throws.
         */
        @SuppressWarnings( { "unchecked", "rawtypes" } )
        private static void check( String name, Collection<?> col, StringBuilder sb )
        {
            for( Object o : col )
            {
                Method m = ((Method)o);
                boolean classDeprecated;
                // classDeprecated is the left operand of ||, so it is always assigned before the
                // branch below reads it.
                if( (classDeprecated = m.getDeclaringClass().getAnnotation( Deprecated.class ) != null)
                    || m.getAnnotation( Deprecated.class ) != null )
                {
                    if( classDeprecated )
                    {
                        String warn = new StringBuilder().append( name ).append( ": using deprecated class [" )
                            .append( m.getDeclaringClass().getName() ).append( "]" ).toString();
                        logger.warn( warn );
                        sb.append( warn ).append( "\n" );
                    }
                    else
                    {
                        String warn = new StringBuilder().append( name ).append( ": using deprecated method [" )
                            .append( m.toString() ).append( "]" ).toString();
                        logger.warn( warn );
                        sb.append( warn ).append( "\n" );
                    }
                }
            }
        }

        /**
         * The instance's toString, which is the script's toString, becomes the name prefix of each
         * warning.
         */
        public static void checkOnDeprecated( Interpreter it, ScriptInstance function, StringBuilder warnings )
        {
            checkOnDeprecated( it, function.toString(), warnings );
        }

        /**
         * @param it
         * @param name
         * @param warnings
         */
        @SuppressWarnings( { "unchecked", "rawtypes" } )
        public static void checkOnDeprecated( Interpreter it, String name, StringBuilder warnings )
        {
            // Skipped entirely when either reflective field is null. Both caches are read from
            // this interpreter's class manager, static methods first. Any failure, such as a cast
            // error, is printed, and warnings appended before it stay in the builder.
            if( resolvedObjectMethodsField != null && resolvedStaticMethodsField != null )
            {
                BshClassManager classManager = it.getClassManager();
                try
                {
                    Hashtable resolvedStaticMethods = (Hashtable)resolvedStaticMethodsField.get( classManager );
                    Hashtable resolvedObjectMethods = (Hashtable)resolvedObjectMethodsField.get( classManager );

                    check( name, resolvedStaticMethods.values(), warnings );
                    check( name, resolvedObjectMethods.values(), warnings );
                }
                catch( Throwable e )
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public interface ScriptValidator
    {
        void validateScript( Reader script )
            throws ValidationException;
    }

    private Script script;
    /**
     * Global namespace of the last eval; invoke calls script methods through it, so it is null
     * before eval and after recycle.
     */
    protected This thiz;
    /**
     * Wrappers around System.out and System.err, replaced on each eval; invoke reuses them to
     * capture one call's output.
     */
    protected ThreadedPrintStream out;
    protected ThreadedPrintStream err;

    protected Interpreter interpreter;

    public ScriptInstance( Script script )
    {
        // A null script is refused at once, so toString and eval can rely on it.
        if( script == null )
        {
            throw new IllegalArgumentException();
        }
        this.script = script;
    }

    public Script getScript()
    {
        return script;
    }

    @Override
    public String toString()
    {
        return script.toString();
    }

    /**
     * Исполнение скрипта с заданными переменными.
     */
    public Object eval( PrintStream out, PrintStream err, Map<String, Object> vars )
        throws EvalError
    {
        // Each eval builds a new interpreter with the command path and the util package imported,
        // discarding any state from an earlier eval of this instance.
        Interpreter it = new Interpreter();
        it.getNameSpace().importCommands( "/ru/seltevo/bgbilling/kernel/script/server/bsh/commands" );
        it.getNameSpace().importPackage( "ru.seltevo.bgbilling.server.util" );
        this.out = new ThreadedPrintStream( System.out );
        this.err = new ThreadedPrintStream( System.err );
        try
        {
            this.out.startCapture( out );
            this.err.startCapture( err );
            // From here the parameters refer to the wrappers, so the interpreter writes through
            // them while capture is directed to the caller's streams.
            out = this.out;
            err = this.err;
            it.setOut( out );
            it.setErr( err );
            logger.debug( "Eval script " + toString() );
            // A null map binds nothing; otherwise each entry becomes a script variable under its
            // key.
            if( vars != null )
            {
                for( Map.Entry<String, Object> e : vars.entrySet() )
                {
                    it.set( e.getKey(), e.getValue() );
                }
            }
            // Stored before evaluation, so these fields are set even if eval throws; thiz points
            // at the namespace into which the script then defines its methods.
            this.interpreter = it;
            this.thiz = it.getNameSpace().getGlobal( it );
            // The script's toString is passed as the source name that BeanShell uses in its error
            // reports.
            return it.eval( new StringReader( script.getScript() ), it.getNameSpace(), script.toString() );
        }
        finally
        {
            // Capture ends whether or not evaluation throws.
            this.out.stopCapture();
            this.err.stopCapture();
        }
    }

    /**
     * Исполнение скрипта с переменными setup, con, conSlave и event.
     */
    public Object eval( PrintStream out, PrintStream err, DefaultServerSetup setup, Connection con, Connection conSlave,
                        Event event )
        throws EvalError
    {
        // Same sequence as the map overload, but it binds exactly setup, con, conSlave and event,
        // and logs at info instead of debug.
        Interpreter it = new Interpreter();
        it.getNameSpace().importCommands( "/ru/seltevo/bgbilling/kernel/script/server/bsh/commands" );
        it.getNameSpace().importPackage( "ru.seltevo.bgbilling.server.util" );
        this.out = new ThreadedPrintStream( System.out );
        this.err = new ThreadedPrintStream( System.err );
        try
        {
            this.out.startCapture( out );
            this.err.startCapture( err );
            out = this.out;
            err = this.err;
            it.setOut( out );
            it.setErr( err );
            logger.info( "Eval script " + toString() );
            // переменные, доступные в скрипте
            it.set( "setup", setup );
            it.set( "con", con );
            it.set( "conSlave", conSlave );
            it.set( "event", event );
            this.interpreter = it;
            this.thiz = it.getNameSpace().getGlobal( it );
            return it.eval( new StringReader( script.getScript() ), it.getNameSpace(), script.toString() );
        }
        finally
        {
            this.out.stopCapture();
            this.err.stopCapture();
        }
    }

    /**
     * eval must run first, because thiz, out and err are set only there and are null after
     * recycle, which would cause a NullPointerException. The method's output goes to the given
     * streams only while this call runs.
     */
    public Object invoke( String method, Object[] args, PrintStream out, PrintStream err )
        throws EvalError
    {
        try
        {
            logger.info( "Invoke method " + toString() + " : " + method );
            this.out.startCapture( out );
            this.err.startCapture( err );
            return this.thiz.invokeMethod( method, args );
        }
        finally
        {
            this.out.stopCapture();
            this.err.stopCapture();
        }
    }

    // число выполненных проверок на использование устаревших классов и методов
    private int checkCount = 0;

    /**
     * Runs the method with its output buffered in memory, then logs standard output at info and
     * error output at error. If the method throws, the exception propagates before any logging or
     * deprecation check.
     */
    public Object invoke( String method, Object[] args )
        throws EvalError
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        @SuppressWarnings( "resource" )
        PrintStream outPrintStream = new PrintStream( out );
        @SuppressWarnings( "resource" )
        PrintStream errPrintStream = new PrintStream( err );

        Object result = invoke( method, args, outPrintStream, errPrintStream );

        outPrintStream.flush();
        errPrintStream.flush();

        if( out.size() > 0 )
        {
            logger.info( out.toString() );
        }
        if( err.size() > 0 )
        {
            logger.error( err.toString() );
        }
        // Deprecation checks run only on the first 100 calls per instance; the 101st and later
        // calls skip them until recycle resets the counter.
        if( checkCount < 100 )
        {
            ++checkCount;
            StringBuilder sb = new StringBuilder();
            DeprecatedCheker.checkOnDeprecated( interpreter, this, sb );
            if( sb.length() > 0 )
            {
                logger.warn( sb );
            }
        }

        return result;
    }

    public Interpreter getInterpreter()
    {
        return interpreter;
    }

    /**
     * Очистка данных для сборщика мусора.
     */
    public void recycle()
    {
        // Clears everything eval set, so the instance must be evaluated again before invoke, and
        // restarts the deprecation check count.
        interpreter = null;
        thiz = null;
        err = null;
        out = null;
        checkCount = 0;
    }
}
