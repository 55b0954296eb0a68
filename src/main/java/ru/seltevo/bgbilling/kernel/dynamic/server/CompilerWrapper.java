package ru.seltevo.bgbilling.kernel.dynamic.server;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.model.Pair;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.CompilationMessage;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.CompilationResult;

/**
 * Обёртка над компилятором Java из JDK ({@link ToolProvider#getSystemJavaCompiler()}) для компиляции
 * динамических классов. Исходники берутся из каталога динамического кода (он же sourcepath, так что
 * используемые динамические классы компилируются вместе с указанными), class-файлы пишутся во временный
 * каталог, который удаляется {@link #deleteClassDir()}.
 * <p>
 * Class path компиляции строится явно: java.class.path, а также lib/*.jar, lib/&#42;/*.jar и classes/
 * рабочего каталога, если они есть (при запуске через Boot их нет в java.class.path).
 */
public class CompilerWrapper
{
	private static final Logger logger = Logger.getLogger( CompilerWrapper.class );

	/**
	 * Скомпилированный класс.
	 */
	public static class CompiledUnit
	{
		/**
		 * Полное (двоичное) имя класса, для вложенных - с '$'.
		 */
		public final String className;
		/**
		 * Скомпилированный class-файл.
		 */
		public final File classFile;
		/**
		 * Исходный файл.
		 */
		public final File srcFile;

		public CompiledUnit( String className, File classFile, File srcFile )
		{
			this.className = className;
			this.classFile = classFile;
			this.srcFile = srcFile;
		}

		@Override
		public String toString()
		{
			return className + " (" + srcFile + ")";
		}
	}

	/**
	 * Компиляция завершилась с ошибками.
	 */
	public static class CompilationFailedException
		extends BGException
	{
		private static final long serialVersionUID = 1L;

		private final CompilationResult compilationResult;

		public CompilationFailedException( CompilationResult compilationResult )
		{
			// The message gives only the number of errors; the full list is in compilationResult.
			super( "Compilation failed: " + compilationResult.getErrors().size() + " error(s)" );
			this.compilationResult = compilationResult;
		}

		public CompilationResult getCompilationResult()
		{
			return compilationResult;
		}
	}

	/**
	 * Каталог исходников динамических классов.
	 */
	private final File srcDir;
	/**
	 * Каталог, в котором создаются временные каталоги для class-файлов.
	 */
	private final File tmpDir;
	/**
	 * Каталог class-файлов последней компиляции.
	 */
	private File classDir;

	/**
	 * @param srcDir каталог исходников динамических классов
	 * @param tmpDir каталог для временных файлов
	 */
	public CompilerWrapper( File srcDir, File tmpDir )
	{
		this.srcDir = srcDir;
		this.tmpDir = tmpDir;
	}

	/**
	 * Компилирует указанные исходные файлы.
	 * @param files пути к исходным файлам
	 * @return результат компиляции и список скомпилированных классов (class-файлы лежат во временном каталоге до {@link #deleteClassDir()})
	 * @throws CompilationFailedException есть ошибки компиляции
	 * @throws BGException компилятор недоступен или ошибка ввода-вывода
	 */
	public synchronized Pair<CompilationResult, List<CompiledUnit>> compile( List<String> files )
		throws BGException
	{
		// Null when the server runs on a JRE, which has no javac. This is checked before any file
		// work.
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		if( compiler == null )
		{
			throw new BGException( "Java compiler not found: the server must run on a JDK, not a JRE" );
		}

		CompilationResult compilationResult = new CompilationResult();

		// несуществующие файлы - ошибка компиляции, а не исключение
		List<File> srcFiles = new ArrayList<File>( files.size() );
		// Every missing file is recorded before failing, so one report names them all. No class
		// directory has been touched yet.
		for( String file : files )
		{
			File f = new File( file );
			if( !f.isFile() )
			{
				compilationResult.getErrors().add( new CompilationMessage( "Source file not found", file, -1, -1 ) );
			}
			srcFiles.add( f );
		}
		if( compilationResult.getErrors().size() > 0 )
		{
			throw new CompilationFailedException( compilationResult );
		}

		// The previous class files are dropped here. Units returned by an earlier call point to
		// deleted files once compile runs again. compile is synchronized because of this shared
		// classDir.
		deleteClassDir();
		classDir = createClassDir();

		// An unknown dynamic.src.encoding throws an unchecked charset exception, not a
		// BGException.
		Charset charset = Charset.forName( getEncoding() );

		DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
		StandardJavaFileManager fileManager = compiler.getStandardFileManager( diagnostics, Locale.getDefault(), charset );
		try
		{
			// -proc:none stops annotation processors on the class path from running.
			// -implicit:class writes class files for sources pulled in through -sourcepath, so
			// dependent dynamic classes land in classDir as well. -g keeps line numbers for stack
			// traces.
			List<String> options = new ArrayList<String>( Arrays.asList(
				"-encoding", charset.name(),
				"-g",
				"-proc:none",
				"-implicit:class",
				"-d", classDir.getAbsolutePath(),
				"-sourcepath", srcDir.getAbsolutePath(),
				"-classpath", buildClassPath() ) );

			Iterable<? extends JavaFileObject> units = fileManager.getJavaFileObjectsFromFiles( srcFiles );

			// Catches compiler text that is not reported as diagnostics. It is used only when
			// compilation fails without any ERROR diagnostic.
			StringWriter out = new StringWriter();
			JavaCompiler.CompilationTask task = compiler.getTask( out, fileManager, diagnostics, options, null, units );
			boolean ok = task.call();

			for( Diagnostic<? extends JavaFileObject> d : diagnostics.getDiagnostics() )
			{
				// Warnings and notes are dropped; only errors decide whether compilation failed.
				if( d.getKind() != Diagnostic.Kind.ERROR )
				{
					continue;
				}
				// Errors with no source file, such as option errors, get a null source.
				String source = d.getSource() != null ? d.getSource().getName() : null;
				compilationResult.getErrors().add( new CompilationMessage( d.getMessage( Locale.getDefault() ), source, d.getLineNumber(), d.getColumnNumber() ) );
			}

			// Ensures a failed task always yields at least one error, even when javac reported no
			// ERROR diagnostic.
			if( !ok && compilationResult.getErrors().size() == 0 )
			{
				compilationResult.getErrors().add( new CompilationMessage( out.toString(), null, -1, -1 ) );
			}
		}
		finally
		{
			// A failure to close is only logged, so it cannot replace the compilation result or
			// exception.
			try
			{
				fileManager.close();
			}
			catch( IOException e )
			{
				logger.error( e.getMessage(), e );
			}
		}

		if( compilationResult.getErrors().size() > 0 )
		{
			// Partial output is removed, so no half-compiled classes are left to be loaded.
			deleteClassDir();
			throw new CompilationFailedException( compilationResult );
		}

		List<CompiledUnit> result = new ArrayList<CompiledUnit>();
		// Walks the whole classDir, so the units include classes compiled implicitly from
		// -sourcepath, not only the requested files.
		collectUnits( result, classDir, "" );

		return new Pair<CompilationResult, List<CompiledUnit>>( compilationResult, result );
	}

	/**
	 * Удаляет каталог с class-файлами последней компиляции.
	 */
	public synchronized void deleteClassDir()
	{
		// Calling this again does nothing, because classDir is null after the first call.
		if( classDir != null )
		{
			delete( classDir );
			classDir = null;
		}
	}

	private File createClassDir()
		throws BGException
	{
		try
		{
			// The result is ignored: if tmpDir can't be created, createTempFile fails instead.
			tmpDir.mkdirs();
			// createTempFile only reserves a unique name. That file is deleted and a directory
			// made in its place, and failure of either step becomes an IOException.
			File dir = File.createTempFile( "dynclasses", "", tmpDir );
			if( !dir.delete() || !dir.mkdirs() )
			{
				throw new IOException( "Can't create directory " + dir );
			}
			return dir;
		}
		catch( IOException e )
		{
			throw new BGException( e.getMessage(), e );
		}
	}

	private static void delete( File file )
	{
		// listFiles is null for plain files. Children are removed depth-first, before the
		// directory that holds them.
		File[] children = file.listFiles();
		if( children != null )
		{
			for( File child : children )
			{
				delete( child );
			}
		}
		// A file that is already gone is not reported. Only files that still exist are logged, and
		// nothing is thrown.
		if( !file.delete() && file.exists() )
		{
			logger.warn( "Can't delete " + file );
		}
	}

	/**
	 * Обходит каталог class-файлов.
	 */
	private void collectUnits( List<CompiledUnit> result, File dir, String prefix )
	{
		File[] list = dir.listFiles();
		if( list == null )
		{
			return;
		}
		for( File file : list )
		{
			String name = file.getName();
			if( file.isDirectory() )
			{
				// Directory names become package parts, so com/x/A.class gives com.x.A.
				collectUnits( result, file, prefix + name + "." );
			}
			else if( name.endsWith( ".class" ) )
			{
				// 6 is the length of ".class".
				String className = prefix + name.substring( 0, name.length() - 6 );
				// Nested and anonymous classes map to the source of the class before the first
				// '$'. For example, a.B$C$1 maps to a/B.java.
				int pos = className.indexOf( '$' );
				String topLevel = pos > 0 ? className.substring( 0, pos ) : className;

				// исходник класса верхнего уровня (для вложенных - внешнего класса)
				File src = new File( srcDir, topLevel.replace( '.', File.separatorChar ) + ".java" );
				result.add( new CompiledUnit( className, file, src ) );
			}
		}
	}

	/**
	 * Class path компиляции: java.class.path, lib/*.jar, lib/&#42;/*.jar, classes/.
	 */
	private static String buildClassPath()
	{
		// LinkedHashSet drops duplicates but keeps first-seen order, so java.class.path entries
		// come before the lib jars.
		Set<String> entries = new LinkedHashSet<String>();

		String cp = System.getProperty( "java.class.path" );
		if( cp != null )
		{
			for( String entry : cp.split( File.pathSeparator ) )
			{
				// Skips the empty entries left by doubled or trailing separators.
				if( entry.length() > 0 )
				{
					entries.add( entry );
				}
			}
		}

		// lib and classes are resolved against the working directory of the server process.
		File lib = new File( "lib" );
		File[] libFiles = lib.listFiles();
		if( libFiles != null )
		{
			// listFiles order is unspecified. Sorting makes the class path order, and so which
			// duplicate class wins, the same on every run.
			Arrays.sort( libFiles );
			for( File file : libFiles )
			{
				if( file.isFile() && file.getName().endsWith( ".jar" ) )
				{
					entries.add( file.getAbsolutePath() );
				}
			}
			for( File file : libFiles )
			{
				File[] subFiles = file.isDirectory() ? file.listFiles() : null;
				if( subFiles != null )
				{
					Arrays.sort( subFiles );
					for( File sub : subFiles )
					{
						if( sub.isFile() && sub.getName().endsWith( ".jar" ) )
						{
							entries.add( sub.getAbsolutePath() );
						}
					}
				}
			}
		}

		// classes/ goes last, after all the jars.
		File classes = new File( "classes" );
		if( classes.isDirectory() )
		{
			entries.add( classes.getAbsolutePath() );
		}

		StringBuilder result = new StringBuilder();
		for( String entry : entries )
		{
			if( result.length() > 0 )
			{
				result.append( File.pathSeparator );
			}
			result.append( entry );
		}
		return result.toString();
	}

	private static String getEncoding()
	{
		Setup setup = Setup.getSetup();
		// Falls back to UTF-8 when no Setup is loaded or the key is absent.
		return setup != null ? setup.get( "dynamic.src.encoding", "UTF-8" ) : "UTF-8";
	}
}
