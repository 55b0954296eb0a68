/*
 * Web service endpoint that lets clients upload, read, list, compile, delete and run dynamic Java
 * classes kept under the scripts directory. Before a class name is used to touch a file, it is
 * resolved and checked by getClassFile so that its path stays inside that directory. Compilation
 * is not done here: compile and recompileAll send a ScriptSavingEvent through EventProcessor and
 * read the CompilationResult back from the returned event. Listing and running load classes
 * through DynamicClassManager. run swaps System.out and System.err under one global lock so that
 * the class's output comes back as RunMessage entries.
 */
package ru.seltevo.bgbilling.kernel.dynamic.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.annotation.PostConstruct;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlMimeType;
import javax.xml.ws.Holder;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.dynamic.common.DynamicCodeService;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.CompilationResult;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.DynamicClass;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.GeneratorOptions;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.RunMessage;
import ru.seltevo.bgbilling.kernel.dynamic.server.bean.CodeGenerator;
import ru.seltevo.bgbilling.kernel.dynamic.server.bean.DynamicCodeDao;
import ru.seltevo.bgbilling.kernel.dynamic.server.event.ScriptSavingEvent;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.CollectionConverter;
import ru.seltevo.common.model.Description;
import ru.seltevo.common.sql.ConnectionSet;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.dynamic.common.DynamicCodeService")
public class DynamicCodeServiceImpl
	extends AbstractService
	implements DynamicCodeService
{
	private static final Logger logger = Logger.getLogger(DynamicCodeServiceImpl.class);

	/**
	 * Serializes run calls across all instances, because System.out and System.err are
	 * process-wide and two overlapping runs would swap and restore them over each other.
	 */
	private static final Object RUN_LOCK = new Object();

	private DynamicCodeDao dao;

	@PostConstruct
	public void init()
	{
		// The DAO is built once, after injection, on the service's connection, so every method
		// that uses dao depends on init having run.
		dao = new DynamicCodeDao(getConnection());
	}

	@Override
	public void updateSource(String className, @XmlMimeType("application/octet-stream") Holder<DataHandler> data) throws BGException
	{
		if(Utils.isBlankString(className))
		{
			throw new BGMessageException("\u041f\u0443c\u0442\u043e\u0435 \u0438\u043c\u044f \u043a\u043b\u0430\u0441\u0441\u0430!");
		}

		// Called only for its check: it throws for a name that resolves outside the scripts
		// directory, so nothing is written for a rejected name.
		getClassFile(className);

		dao.updateClassSource(className, data.value);
	}

	/**
	 * Maps a class name to its source file and rejects it unless the canonical path starts with
	 * the canonical scripts directory plus a separator, so names containing segments that climb
	 * out of it fail. The trailing separator stops a sibling directory whose name merely shares
	 * the prefix from passing.
	 */
	private static File getClassFile(String className) throws BGException
	{
		File file = DynamicCodeDao.getClassFile(className);
		try
		{
			String base = new File(DynamicCodeDao.getScriptsDir()).getCanonicalPath() + File.separator;
			if(!file.getCanonicalPath().startsWith(base))
			{
				throw new BGMessageException("Недопустимое имя класса!");
			}
		}
		catch (IOException e)
		{
			// Canonicalization can fail with an I/O error, which is rethrown wrapped in
			// BGException.
			throw new BGException(e);
		}
		return file;
	}

	@Override
	public CompilationResult recompileAll() throws BGException
	{
		// Collects every class name the DAO lists; the true flag on the event makes the listener
		// clear the tables before recompiling them.
		List<String> classNames = new CollectionConverter<DynamicClass, String>()
		{
			@Override
			protected String convert(DynamicClass f)
			{
				return f.getClassName();
			};
		}.getList(dao.getDynamicClasses());

		ScriptSavingEvent event = EventProcessor.getInstance().request(new ScriptSavingEvent(classNames, true));

		return event.getCompilationResult();
	}

	@Override
	public String getSource(String className, @XmlMimeType("application/octet-stream") Holder<DataHandler> data) throws BGException
	{
		//устанавливаем данные в параметр
		final File file = getClassFile(className);

		// The DataSource opens a new FileInputStream each time its input is requested, so the file
		// is read when the handler is consumed, not here.
		data.value = new DataHandler(new DataSource()
		{
			@Override
			public String getContentType()
			{
				return "text/plain";
			}

			@Override
			public InputStream getInputStream() throws IOException
			{
				return new FileInputStream(file);
			}

			@Override
			public String getName()
			{
				return className;
			}

			@Override
			public OutputStream getOutputStream() throws IOException
			{
				return null;
			}

		});

		// Returns the configured source encoding, defaulting to UTF-8, so the client can decode
		// the bytes placed in the holder.
		return getSetup().get("dynamic.src.encoding", "UTF-8");
	}

	@Override
	public List<DynamicClass> getDynamicClasses() throws BGException
	{
		DynamicClassManager classManager = DynamicClassManager.getInstance();

		// Each entry gets its deprecated flag by loading its class. A BGException leaves that
		// entry as the DAO returned it, and other failures are logged and skipped, so one bad
		// class does not fail the listing.
		List<DynamicClass> result = dao.getDynamicClasses();

		// пробуем загрузить класс
		for (DynamicClass dynamicClass : result)
		{
			try
			{
				Class<?> clazz = classManager.loadClass(dynamicClass.getClassName());

				dynamicClass.setDeprecated(clazz.getAnnotation(Deprecated.class) != null);
			}
			catch (BGException e)
			{
			}
			catch (Throwable t)
			{
				logger.error(t.getMessage(), t);
			}
		}

		return result;
	}

	@Override
	public List<String> getClassNamesByInterface(String ifaceName) throws BGException
	{
		return dao.getActualClassesByInterface(ifaceName);
	}

	@Override
	public List<DynamicClass> getDynamicClassesByInterface(String ifaceName) throws BGException
	{
		DynamicClassManager classManager = DynamicClassManager.getInstance();

		List<DynamicClass> result = new ArrayList<DynamicClass>();

		// Unlike getDynamicClasses, a class that fails to load here throws out of the method, and
		// abstract classes are dropped, so the result can be shorter than getClassNamesByInterface
		// gives for the same interface.
		List<String> classNames = dao.getActualClassesByInterface(ifaceName);

		for (String className : classNames)
		{
			Class<?> clazz = classManager.loadClass(className);

			if(Modifier.isAbstract(clazz.getModifiers()))
			{
				continue;
			}

			DynamicClass dynamicClass = new DynamicClass();
			dynamicClass.setClassName(className);
			dynamicClass.setDeprecated(clazz.getAnnotation(Deprecated.class) != null);
			Description description = clazz.getAnnotation(Description.class);
			// A class without @Description yields null, which is passed through maskNull before
			// being stored.
			dynamicClass.setDescription(Utils.maskNull(description != null ? description.value() : null));

			result.add(dynamicClass);
		}

		return result;
	}

	@Override
	public CompilationResult compile(String className) throws BGException
	{
		// Compiles a single class through the same event path as recompileAll, but with the flag
		// false so no tables are cleared.
		ScriptSavingEvent event = EventProcessor.getInstance().request(new ScriptSavingEvent(Collections.singletonList(className), false));
		return event.getCompilationResult();
	}

	@Override
	public CompilationResult deleteClasses(String... classNames) throws BGException
	{
		// Every name is validated before any deletion, so one bad name aborts the call with no
		// file touched.
		for (String className : classNames)
		{
			getClassFile(className);
		}

		for (String className : classNames)
		{
			// Sources are backed up and removed, then everything is recompiled; if that reports
			// errors, all backups are restored and the errors returned without touching the DB
			// rows.
			dao.backupAndDelete(className);
		}

		CompilationResult result = recompileAll();

		if (result.getErrors().size() > 0)
		{
			for (String className : classNames)
			{
				dao.restoreSourcesFromBackup(className);
			}

			return result;
		}

		// Only after a recompile with no errors are the backups dropped and the DB records
		// removed.
		for (String className : classNames)
		{
			dao.deleteSourcesBackup(className);
			dao.deleteClassFromDb(className);
		}

		return result;
	}

	@Override
	public String generateCode(GeneratorOptions options) throws BGException
	{
		return new CodeGenerator(options).generateCode();
	}

	@Override
	public boolean isClassExists(String className) throws BGException
	{
		// Goes through the path check, so a name outside the directory throws instead of returning
		// false.
		return getClassFile(className).exists();
	}

	@Override
	public List<RunMessage> run(String className, String[] parameters) throws BGException
	{
		// Synchronized because the capture streams append from whatever thread writes to
		// System.out or System.err during the run.
		final List<RunMessage> result = Collections.synchronizedList(new ArrayList<RunMessage>());

		if (parameters == null)
		{
			parameters = new String[0];
		}

		synchronized (RUN_LOCK)
		{
		final PrintStream originalOut = System.out;
		// Tee stream: each byte goes to the original stdout and to a buffer. With autoflush on,
		// println and similar calls flush, and each non-empty flush turns the buffered text into
		// one OUT message.
		final PrintStream filterOut = new PrintStream(new OutputStream()
		{
			private final ByteArrayOutputStream bos = new ByteArrayOutputStream();

			@Override
			public void write(int b)
			{
				synchronized(this)
				{
					originalOut.write(b);
					bos.write(b);
				}
			}

			@Override
			public void flush() throws IOException
			{
				synchronized(this)
				{
					originalOut.flush();
					if (bos.size() > 0)
					{
						result.add(new RunMessage(bos.toString(), RunMessage.RunMessageType.OUT));
						// Cleared after each message so the next flush reports only new text.
						bos.reset();
					}
				}
			}
		}, true);


		final PrintStream originalErr = System.err;
		// Same tee as for stdout, producing ERR messages.
		final PrintStream filterErr = new PrintStream(new OutputStream()
		{
			private final ByteArrayOutputStream bos = new ByteArrayOutputStream();

			@Override
			public void write(int b)
			{
				synchronized(this)
				{
					originalErr.write(b);
					bos.write(b);
				}
			}

			@Override
			public void flush() throws IOException
			{
				synchronized(this)
				{
					originalErr.flush();
					if (bos.size() > 0)
					{
						result.add(new RunMessage(bos.toString(), RunMessage.RunMessageType.ERR));
						bos.reset();
					}
				}
			}
		}, true);

		try
		{
			// назначаем перехватчики потоков
            System.setOut(filterOut);
            // Until the finally block, output to System.out or System.err from any code in the JVM
            // is captured, not only output from the loaded class.
            System.setErr(filterErr);

            final Class<?> clazz = DynamicClassManager.getInstance().loadClass(className);

            result.add(new RunMessage("load class " + clazz.getCanonicalName() + "\n", RunMessage.RunMessageType.INFO));

            try
			{
				// execute(Setup, ConnectionSet) takes precedence; when it is absent, control falls
				// to the static main(String[]) lookup below. newInstance needs an accessible
				// no-argument constructor.
				final Method executeMethod = clazz.getMethod("execute", Setup.class, ConnectionSet.class);

	            result.add(new RunMessage("get method " + executeMethod.toString() + "\n", RunMessage.RunMessageType.INFO));

	            final Object instance = clazz.newInstance();

	            result.add(new RunMessage("new instance " + instance.toString() + "\n", RunMessage.RunMessageType.INFO));

	            try
	            {
		            // Optional setter: a class that has it receives the capture stream directly,
		            // and any failure, including the method's absence, is ignored.
		            Method streamSetter = clazz.getMethod("setOutputStream", PrintStream.class);
		            streamSetter.invoke(instance, filterOut);
	            }
	            catch (Exception e)
	            {
	            	// do nothing
	            }

	            try
	            {
		            Method streamSetter = clazz.getMethod("setErrorStream", PrintStream.class);
		            streamSetter.invoke(instance, filterErr);
	            }
	            catch (Exception e)
	            {
	            	// do nothing
	            }

	            executeMethod.invoke(instance, getSetup(), getConnectionSet());
	        }
			catch (NoSuchMethodException e)
			{
				try
				{
					final Method mainMethod = clazz.getMethod("main", String[].class);

		            result.add(new RunMessage("get method " + mainMethod.toString() + "\n", RunMessage.RunMessageType.INFO));

		            // parameters is wrapped in an Object array so that invoke passes it as the
		            // single String[] argument instead of spreading it; a null was replaced by an
		            // empty array above.
		            mainMethod.invoke(null, new Object[] {parameters});
				}
				catch (NoSuchMethodException e1)
				{
					result.add(new RunMessage("need a method \"execute(Setup,ConnectionSet)\" or \"static main(String[])\" to run\n", RunMessage.RunMessageType.ERR));
				}
	        }
		}
		catch (InvocationTargetException e)
		{
			// Exceptions thrown by the class are unwrapped and printed while the streams are still
			// redirected, so the stack trace reaches the result as ERR messages.
			e.getTargetException().printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Flushing before restoring moves trailing output that has no newline into the result;
			// restoring in finally keeps the global streams from staying redirected after an
			// error.
			filterOut.flush();
			filterErr.flush();
			// восстанавливаем стандартные потоки
			System.setOut(originalOut);
			System.setErr(originalErr);
		}
		}

		return result;
	}
}
