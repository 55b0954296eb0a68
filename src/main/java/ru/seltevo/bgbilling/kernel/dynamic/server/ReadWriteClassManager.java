/*
 * Compiles dynamic class sources from the scripts directory with CompilerWrapper, stores the
 * bytecode in the database and fills the loaded-class cache inherited from DynamicClassManager. A
 * registered listener serves ScriptSavingEvent requests: it recompiles the named classes in one
 * transaction and writes the CompilationResult back onto the event. recompileAll rebuilds every
 * class and raises an alarm unless compilation succeeds without errors. Both paths flush the class
 * cache and then call recompile, which compiles, saves class data, loads each class through a
 * DatabaseClassLoader on the same connection and publishes a ScriptUpdatedEvent.
 */
package ru.seltevo.bgbilling.kernel.dynamic.server;

import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.CompilationMessage;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.CompilationResult;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.DynamicClass;
import ru.seltevo.bgbilling.kernel.dynamic.server.bean.DynamicCodeDao;
import ru.seltevo.bgbilling.kernel.dynamic.server.event.ScriptSavingEvent;
import ru.seltevo.bgbilling.kernel.dynamic.server.event.ScriptUpdatedEvent;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.logging.NestedContext;
import ru.seltevo.common.model.CollectionConverter;
import ru.seltevo.common.model.Pair;

/**
 * Компилирует динамические классы и сохраняет их в БД.
 */
public class ReadWriteClassManager
	extends DynamicClassManager
{
	/**
	 * {@link CompilerWrapper}
	 */
	private CompilerWrapper javac;

	/**
	 * Создание с {@link ClassLoader} по-умолчанию.
	 */
	public ReadWriteClassManager()
	{
		this(Thread.currentThread().getContextClassLoader());
	}

	/**
	 * @param parentClassLoader родительский загрузчик классов.
	 */
	public ReadWriteClassManager(ClassLoader parentClassLoader)
	{
		super(parentClassLoader);
		// Sources are read from the scripts directory, and compiler output goes under the system
		// temp directory.
		javac = new CompilerWrapper(new File(DynamicCodeDao.getScriptsDir()), new File(System.getProperty("java.io.tmpdir")));
	}

	@Override
	protected void addListeners()
		throws BGException
	{
		EventProcessor.getInstance().addListener(new EventListener<ScriptSavingEvent>()
		{
			@Override
			public void notify(ScriptSavingEvent e, EventListenerContext ctx)
				throws BGException
			{
				CompilationResult result = null;

				Connection con = null;
				try
				{
					con = Setup.getSetup().getDBConnectionFromPool();
					// With autocommit off, the optional table clear and everything recompile
					// writes become visible only at the commit below.
					con.setAutoCommit(false);

					if (e.isClearTable())
					{
						DynamicCodeDao dao = new DynamicCodeDao(con);
						dao.clearTables();
					}

					// сбрасываем кеш
					flushLoadedClassCache();
					// The cache was just dropped, so recompile refills it with the freshly loaded
					// classes.
					result = recompile(con, e.getClassNames());

					con.commit();
				}
				catch (CompilerWrapper.CompilationFailedException ex)
				{
					try
					{
						// A compile failure is rolled back and reported, not thrown: the finally
						// block stores the result carrying the errors on the event.
						con.rollback();
					}
					catch (SQLException e1)
					{
						throw new BGException(e1);
					}

					result = ex.getCompilationResult();

					return;
				}
				catch (Exception ex)
				{
					logger.error(ex.getMessage(), ex);

					// Other failures propagate to the requester, while the finally block still
					// stores an empty CompilationResult on the event.
					throw new BGException(ex);
				}
				finally
				{
					ServerUtils.closeConnection(con);
					// Runs on every path, so a non-null result is always set on the event.
					e.setCompilationResult(result != null ? result : new CompilationResult());
				}
			}
		}, ScriptSavingEvent.class);
	}

	/**
	 * Производит компиляцию всех классов, которые есть в БД.
	 */
	public void recompileAll()
	{
		// Wraps the rebuild in a logging context and pops it even when the rebuild fails.
		NestedContext.push("script");
		try
		{
			recompileAll0();
		}
		finally
		{
			NestedContext.pop();
		}
	}

	/**
	 * Производит компиляцию всех классов, которые есть в БД.
	 */
	private void recompileAll0()
	{
		Throwable t = null;

		CompilationResult result = null;

		Connection con = null;

		try
		{
			con = Setup.getSetup().getDBConnectionFromPool();
			con.setAutoCommit(false);

			DynamicCodeDao dao = new DynamicCodeDao(con);
			dao.clearTables();

			// сбрасываем кеш
			flushLoadedClassCache();

			List<String> classes = new CollectionConverter<DynamicClass, String>()
			{
				@Override
				protected String convert(DynamicClass f)
				{
					return f.getClassName();
				}
			}.getList(dao.getDynamicClasses());

			result = recompile(con, classes);

			if (logger.isDebugEnabled())
			{
				logger.debug("Dynamic class recompilation OK!");
			}
		}
		catch (CompilerWrapper.CompilationFailedException ex)
		{
			result = ex.getCompilationResult();
			if (logger.isDebugEnabled())
			{
				logger.debug("Dynamic class recompilation FAILED: " + ex.getCompilationResult().getErrors().size() + "errors!!!");
			}
		}
		catch (Exception ex)
		{
			t = ex;
			if (logger.isDebugEnabled())
			{
				logger.debug("Dynamic class recompilation FAILED: " + ex.getMessage() + "!", ex);
			}
		}
		finally
		{
			// An alarm goes out when no result was obtained, because a non-compilation exception
			// occurred, or when the result holds errors; that exception, if any, is attached.
			if (result == null || result.getErrors().size() > 0)
			{
				String key = "dynamic.code.recompilation.error";
				long time = System.currentTimeMillis();
				String subject = "Компиляция динамических классов происходит с ошибками!";

				StringBuilder text = new StringBuilder();

				if (result != null)
				{
					text.append("Обнаружены некомпилируемые динамические классы! Возможно, ошибки появились в результате изменения API биллинга: текущие загруженные в БД классы могут работать некорректно! Рекомендуется вручную перекомпилировать все динамические классы и исправить ошибки!\n\n");

					// Each error becomes one line of the form: message, source, then line:column.
					for (CompilationMessage msg : result.getErrors())
					{
						text.append(msg.getMessage());
						text.append(" at ");
						text.append(msg.getSource());
						text.append(" on ");
						text.append(msg.getLine());
						text.append(":");
						text.append(msg.getColumn());
						text.append("\n");
					}
				}
				else
				{
					text.append("Результат компиляции неизвестен!");
				}

				AlarmErrorMessage message = t != null ? new AlarmErrorMessage(key, subject, text.toString(), t) : new AlarmErrorMessage(key, subject, text.toString());
				AlarmSender.sendAlarm(message, time);
			}

			try
			{
				con.rollback();
			}
			catch (SQLException ex)
			{
				logger.error(ex.getMessage(), ex);
			}

			ServerUtils.closeConnection(con);
		}
	}

	/**
	 * Компилирует указанные классы.
	 * @param con {@link Connection}.
	 * @param targetClassNames {@link List} имен классов.
	 * @return {@link CompilationResult}.
	 * @throws BGException
	 */
	private CompilationResult recompile(Connection con, List<String> targetClassNames)
		throws BGException
	{
		// Builds absolute source paths from the class names; an empty list returns an empty result
		// without invoking the compiler.
		DynamicCodeDao dao = new DynamicCodeDao(con);

		List<String> srcFiles = new ArrayList<String>();
		for (String name : targetClassNames)
		{
			srcFiles.add(DynamicCodeDao.getClassFile(name).getAbsolutePath());
		}

		if (srcFiles.size() == 0)
		{
			return new CompilationResult();
		}

		// The pair holds the compilation result and one compiled unit per class, each giving its
		// class name, class file and source file.
		Pair<CompilationResult, List<CompilerWrapper.CompiledUnit>> result = javac.compile(srcFiles);

		List<CompilerWrapper.CompiledUnit> units = result.getSecond();

		ClassLoader loader = new DatabaseClassLoader(con, parentClassLoader);

		// вытаскивает все скомпилированные классы и грузит их в базу
		for (CompilerWrapper.CompiledUnit unit : units)
		{
			try
			{
				// Each class file is read whole and stored with its source's modification time; an
				// I/O error aborts with the class name in the message.
				FileInputStream fis = new FileInputStream(unit.classFile);
				byte[] data = Utils.readByBlock(fis);

				dao.updateClassData(unit.className, data, unit.srcFile.lastModified());
			}
			catch (IOException ex)
			{
				throw new BGException(unit.className + ": " + ex.getMessage(), ex);
			}
		}

		//удаляем созданную папку с классами
		javac.deleteClassDir();

		// Loading starts only after every unit's bytes are saved, since the DatabaseClassLoader
		// was given this same uncommitted connection and one class may reference another.
		for (CompilerWrapper.CompiledUnit unit : units)
		{
			try
			{
				Class<?> loaded = loader.loadClass(unit.className);

				// Класс успешно загружен, кладем его в кеш.
				addLoadedClass(unit.className, loaded);

				dao.updateClassInterfaces(loaded);
			}
			catch (ClassNotFoundException e)
			{
				throw new BGException(unit.className + ": " + e.getMessage(), e);
			}
			catch (Throwable e)
			{
				// Any load or linkage failure, including an Error, is wrapped in BGException
				// naming the class and aborts the whole recompile.
				throw new BGException(unit.className + ": " + e.getMessage(), e);
			}
		}

		List<String> classNames = new CollectionConverter<CompilerWrapper.CompiledUnit, String>()
		{
			@Override
			protected String convert(CompilerWrapper.CompiledUnit f)
			{
				return f.className;
			}
		}.getList(units);

		// Listeners learn which classes changed only after all were saved and loaded, but before
		// the caller's transaction ends.
		EventProcessor.getInstance().publish(new ScriptUpdatedEvent(classNames));

		return result.getFirst();
	}
}
