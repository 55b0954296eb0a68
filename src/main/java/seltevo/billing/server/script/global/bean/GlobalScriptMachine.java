/*
 * Runs one global script instance with the master and slave connections of a connection set,
 * capturing its standard and error output in memory. runScript calls runScriptImpl, which
 * evaluates the script with setup, con and conSlave as variables and then calls main(setup, con,
 * conSlave) if the script defines it. Any Throwable is turned into exception text. Captured output
 * is written to the log and, on request, passed with the start time to
 * GlobalScriptLogManager.writeLog, whose report becomes the result.
 */
package seltevo.billing.server.script.global.bean;

import bsh.BshMethod;
import bsh.Interpreter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptInstance;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * объект, выполняющий скрипт
 */
public class GlobalScriptMachine
{
	private static final Logger log = Logger.getLogger("global.script");
	private ScriptInstance function;

	private ConnectionSet connectionSet;

	public GlobalScriptMachine(ScriptInstance function, ConnectionSet connectionSet)
	{
		this.function = function;
		// The debug line is guarded so that a failing toString of the function cannot stop
		// construction.
		try
		{
			if (log.isDebugEnabled()) log.debug("Creating script machine for function: " + function.toString());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		this.connectionSet = connectionSet;
	}

	/**
	 * выполнение скрипта, не ожидая какого-либо события
	 * @param setup - настройки биллинга
	 * @param logProcess - нужно ли записывать данные в перечень процессов
	 * @return - текст лога выполнения, если logProcess, иначе null
	 */
	public Object runScript(final DefaultServerSetup setup, boolean logProcess)
	{
		Object result = null;

		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final ByteArrayOutputStream err = new ByteArrayOutputStream();
		final PrintStream outPrintStream = new PrintStream(out);
		final PrintStream errPrintStream = new PrintStream(err);

		StringBuilder warnings = new StringBuilder();
		StringWriter exceptions = new StringWriter();

		// Both connections are fetched once and shared by evaluation and main; runScript does not
		// close them.
		Connection con = connectionSet.getConnection();
		Connection conSlave = connectionSet.getSlaveConnection();

		// Taken before the run, so the reported process time covers evaluation and main together.
		Calendar startTime = new GregorianCalendar();

		try
		{
			try
			{
				runScriptImpl(setup, con, conSlave, outPrintStream, errPrintStream);
				ScriptInstance.DeprecatedCheker.checkOnDeprecated(function.getInterpreter(), function, warnings);
			}
			catch (Throwable ex)
			{
				log.error("Eval error: " + ex.getMessage(), ex);
				exceptions.append(ex.getMessage()).append("\n");
				ex.printStackTrace(new PrintWriter(exceptions));
			}

			// Flushing before reading the buffers makes sure all printed output is included in the
			// log and the report.
			outPrintStream.flush();
			errPrintStream.flush();

			if (out.size() > 0)
				log.info(out.toString());

			if (err.size() > 0)
				log.error(err.toString());

			// The result stays null unless logProcess is set; a writeLog failure is caught below
			// and also leaves it null.
			if (logProcess)
			{
				result = new GlobalScriptLogManager().writeLog(
						function.getScript().getTitle(), out.toString(), err.toString(), exceptions.toString(), startTime);
			}
		}
		catch (Exception ex)
		{
			log.error(ex.getMessage(), ex);
		}

		return result;
	}

	/**
	 * Parameter types used to find main; only a main with exactly these three types is invoked.
	 */
	private static final Class<?>[] methodOnEventArgs = new Class[] { DefaultServerSetup.class, Connection.class, Connection.class };

	protected void runScriptImpl(final DefaultServerSetup setup, final Connection con, final Connection conSlave,
			final PrintStream outPrintStream, final PrintStream errPrintStream)
			throws Exception
	{
		Map<String, Object> vars = new HashMap<String, Object>();
		vars.put("setup", setup);

		vars.put("con", con);
		vars.put("conSlave", conSlave);

		// Evaluation runs the script's top-level code with the three variables visible.
		function.eval(outPrintStream, errPrintStream, vars);

		Interpreter it = function.getInterpreter();

		BshMethod method = it.getNameSpace().getMethod("main", methodOnEventArgs);

		if (method != null)
		{
			// The three globals are removed from the interpreter before main receives the same
			// objects as arguments.
			it.unset("setup");

			it.unset("con");
			it.unset("conSlave");

			function.invoke("main", new Object[] { setup, con, conSlave }, outPrintStream, errPrintStream);
		}
	}
}
