/*
 * Runs one stored script function for each event, captures what the script prints, times the run,
 * and can record the result through FunctionManager. runScript opens a ConnectionSet, calls
 * runScriptImpl, then logs and recycles the connections. On the first call, runScriptImpl decides
 * whether later calls evaluate the whole script under a lock or call the script's own onEvent
 * method without one, and it caches that choice. ThreadedScriptMachine moves runScriptImpl onto a
 * shared pool thread with a time limit, and ZTest drives several threads through the manager.
 */
package seltevo.billing.server.script.bean;

import seltevo.billing.server.script.bean.event.Event;

import bsh.BshMethod;
import bsh.EvalError;
import bsh.Interpreter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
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

import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptInstance;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * класс отвечающий за исполнение скриптов
 */
@Deprecated
public class ScriptMachine {

    private static final Logger log = Logger.getLogger(ScriptMachine.class);

    /**
     * Both runners call into this instance, and runScriptImpl inspects its interpreter's namespace
     * after the first evaluation.
     */
    private ScriptInstance function;

    /**
     * Способ выполнения скрипта функции
     */
    private abstract class ScriptRunner{
        /**
         * Runs the script once with the event, the setup and both connections of sqc; an EvalError
         * from the interpreter passes straight out.
         */
        public abstract Object runScript(DefaultServerSetup setup, ConnectionSet sqc, Event event,
                PrintStream outPrintStream, PrintStream errPrintStream) throws  EvalError;
    }

    /**
     * Имплементация с синхронизацией
     */
    private class SimpleScriptRunner extends ScriptRunner{

        /**
         * synchronized locks this runner object, and a machine caches one runner in its field, so
         * whole-script evaluations of one function through that runner run one at a time.
         */
        public synchronized Object runScript(DefaultServerSetup setup, ConnectionSet sqc, Event event,
                PrintStream outPrintStream, PrintStream errPrintStream) throws EvalError {
            return function.eval(outPrintStream, errPrintStream, setup, sqc.getConnection(), sqc.getSlaveConnection(), event);
        }
    }

    /**
     * Имплементация через вызов метода onEvent скрипта, без синхронизации
     */
    private class InvokeScriptRunner extends ScriptRunner{

        public Object runScript(DefaultServerSetup setup, ConnectionSet sqc, Event event,
                PrintStream outPrintStream, PrintStream errPrintStream) throws EvalError {
            // Arguments follow the order of methodOnEventArgs: event, setup, master connection,
            // slave connection. There is no lock here, so concurrent events can run onEvent at the
            // same time.
            return function.invoke("onEvent", new Object[]{event,setup, sqc.getConnection(), sqc.getSlaveConnection()}, outPrintStream, errPrintStream);
        }
    }

    /**
     * Null until the first runScriptImpl call picks a runner; volatile so threads that skip the
     * lock see the runner once it is published.
     */
    private volatile ScriptRunner scriptRunner;
    /**
     * Counts runs that finished without an exception and were checked for deprecated calls;
     * checking stops once it reaches 100.
     */
    private int checkCount = 0;

    public ScriptMachine(ScriptInstance function) {
        this.function = function;
        try{

            // The try/catch keeps a failing toString() from stopping construction; such an error
            // is only printed.
            if (log.isDebugEnabled()) {
                log.debug("Creating script machine for function: " + function.toString());
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Signature an onEvent method must have for the machine to switch to InvokeScriptRunner; an
     * onEvent with other parameter types is not found by this lookup.
     */
    private static final Class<?>[] methodOnEventArgs = new Class<?>[] { Event.class, DefaultServerSetup.class, Connection.class, Connection.class };

    /**
     * Does not pass script failures to the caller: any Throwable from the script is logged, and
     * its message and stack trace go into the exceptions text; a failure while logging is caught
     * by the outer handler. logProcess decides whether output, warnings, errors and time are
     * written through FunctionManager.
     */
    public void runScript(DefaultServerSetup setup, Event event, boolean logProcess) {

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();

        PrintStream outPrintStream = new PrintStream(out);
        PrintStream errPrintStream = new PrintStream(err);

        StringBuilder warnings = new StringBuilder();
        StringWriter exceptions = new StringWriter();

        long time = System.currentTimeMillis();

        // Owned by this call and recycled in finally on every path, including failures while
        // logging.
        ConnectionSet sqc = ConnectionSet.newInstance(setup, true);
        try { 
            try {
                runScriptImpl(setup, sqc, event, outPrintStream, errPrintStream);
                // Only the first 100 runs that complete without an exception are checked, and
                // findings go into warnings; later runs skip the check.
                if(checkCount < 100){
                    checkCount++;
                 ScriptInstance.DeprecatedCheker.checkOnDeprecated(function.getInterpreter(), function, warnings);
                }
            } catch (Throwable ex) {
                log.error("Eval error: " + ex.getMessage(), ex);
                exceptions.append(ex.getMessage()).append("\n");
                ex.printStackTrace(new PrintWriter(exceptions));
            }
            // Measured after the catch, so a failed run's time is counted too; in threaded mode
            // this includes the wait, up to the timeout.
            long processTime = System.currentTimeMillis() - time;
            log.info("Process time => " + processTime);

            // логирование результата работы скрипта
            outPrintStream.flush();
            // Flushed so the byte buffers hold all printed text before they are read.
            errPrintStream.flush();
            if (out.size() > 0)
                log.info(out.toString());
            if (err.size() > 0)
                log.error(err.toString());

            if (logProcess) {
                // The record reuses sqc before finally recycles it; the event supplies the
                // generate time and contract id.
                FunctionManager.logFunctionProcess(setup, sqc, event.getGenerateTime(), event.getContractId(), function.getScript().getTitle(), out.toString(), err.toString(), exceptions.toString(), warnings.toString(), processTime, log);
            }
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        } finally {
            sqc.recycle();
        }
    }

    /**
     * Double-checked choice of runner. The first caller to take the lock evaluates the whole
     * script with SimpleScriptRunner, then looks up onEvent(Event, DefaultServerSetup, Connection,
     * Connection). If it exists, the variables setup, con, conSlave and event are removed and
     * onEvent is called for the same event, so on that first call the event goes through both the
     * top-level code and onEvent. For example, a script that only defines onEvent gets it defined
     * by the evaluation and then handles the event in it.
     */
    protected void runScriptImpl(DefaultServerSetup setup, ConnectionSet sqc, Event event,
            PrintStream outPrintStream, PrintStream errPrintStream ) throws Exception {
        //эмпирическим путем определяется
        if(scriptRunner == null){

            synchronized (this) {
                if(scriptRunner == null){
                    // This local shadows the field, so other threads cannot see the runner until
                    // it is assigned to the field below, after both first runs.
                    ScriptRunner scriptRunner = new SimpleScriptRunner();
                    scriptRunner.runScript(setup,  sqc,  event, outPrintStream, errPrintStream);
                    //если в скрипте был определен метод onEvent
                    //то считаем что именно его наполнение используется
                    Interpreter it = function.getInterpreter();
                    BshMethod method = it.getNameSpace().getMethod("onEvent", methodOnEventArgs);
                    if(method !=null) {
                        // Removes these interpreter variables so they no longer hold the values
                        // from this first evaluation; onEvent receives the same values as
                        // parameters.
                        it.unset("setup");
                        it.unset("con");
                        it.unset("conSlave");
                        it.unset("event");
                        scriptRunner = new InvokeScriptRunner();
                        scriptRunner.runScript(setup,  sqc,  event, outPrintStream, errPrintStream);
                    }
                    this.scriptRunner = scriptRunner;
                    // Returns here because this event was already run above and must not run
                    // again.
                    return;
                }
            }
            // Reached by a thread that waited on the lock while another thread chose the runner;
            // it uses the runner that thread published.
            this.scriptRunner.runScript(setup,  sqc,  event, outPrintStream, errPrintStream);
            
         
        } else{
            scriptRunner.runScript(setup,  sqc,  event, outPrintStream, errPrintStream);
        }
        
    }
    
    public static final ScriptMachine newInstance(ScriptInstance script) {
        return new ScriptMachine(script);
    }

    /**
     * Runs the base runScriptImpl on a pool thread and waits at most the given number of seconds.
     * A script exception arrives wrapped in the ExecutionException from future.get, and a timeout
     * is turned into an ExecutionException; runScript in the base class catches both.
     */
    public static class ThreadedScriptMachine extends ScriptMachine {

        /**
         * One cached pool is shared by every ThreadedScriptMachine; it creates threads as needed
         * and reuses idle ones.
         */
        private static final ExecutorService executorService = Executors.newCachedThreadPool();
        private final long seconds;

        public ThreadedScriptMachine(ScriptInstance function, int timeoutSeconds) {
            super(function);
            this.seconds = timeoutSeconds;
        }

        @Override
        protected void runScriptImpl(final DefaultServerSetup setup, final ConnectionSet sqc, final Event event, final PrintStream outPrintStream, final PrintStream errPrintStream) throws Exception {

            // The caller's Subject is captured here and restored on the worker through
            // Subject.doAs; with no Subject, the script runs directly.
            final Subject subject = Subject.getSubject(AccessController.getContext());

            // Records the worker thread so the timeout branch can read its stack and stop it.
            final AtomicReference<Thread> thread = new AtomicReference<Thread>();
            Future<Void> future = executorService.submit(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    thread.set(Thread.currentThread());
                    if(subject != null) {
                        return Subject.doAs(subject,new PrivilegedExceptionAction<Void>() {
                            @Override
                            public Void run() throws Exception {
                                ThreadedScriptMachine.super.runScriptImpl(setup, sqc, event, outPrintStream, errPrintStream);
                                return null;
                            }
                        });
                    }
                    else {
                        ThreadedScriptMachine.super.runScriptImpl(setup, sqc, event, outPrintStream, errPrintStream);
                        return null;
                    }
                }
            });
            try {
                // Example: if script.timeout is unset, the manager passes 600, so a script still
                // running after 600 seconds ends up in the catch below.
                future.get(seconds, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                // Gives the TimeoutException the worker's stack so the logged cause shows where
                // the script was stuck; the task is then cancelled with interruption and the
                // thread stopped before the caller is told.
                e.setStackTrace(thread.get().getStackTrace());
                future.cancel(true);
                thread.get().stop();
                throw new ExecutionException("The script execution took more than " + seconds + " seconds and was interrupted!", e);
            }
        }

    }

    /**
     * Manual load check: loads one function from the database, configures logging, runs four
     * ZTestThreads on a pool, and waits up to one hour for them to finish.
     */
    protected static class ZTest {
        public void runLoadCheck()
        {
            Setup setup = new Setup("data.data");
            Function f =new FunctionManager(setup.getDBConnectionFromPool()).getFunctionById(56);
            setup.logConfigure("data/log4j_server.properties");
            Logger.getLogger("server").info("asdasd");
            ExecutorService es = Executors.newCachedThreadPool();

            es.execute(new ZTestThread(this, f));
            es.execute(new ZTestThread(this, f));
            es.execute(new ZTestThread(this, f));
            es.execute(new ZTestThread(this, f));
            es.shutdown();
            try {
                es.awaitTermination(1, TimeUnit.HOURS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
