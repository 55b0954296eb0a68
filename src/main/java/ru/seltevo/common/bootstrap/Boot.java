/*
 * Starts an application whose main class name is the first command-line argument. main creates the
 * single Boot, whose boot may first move updated jars from lib.app.update into lib/app. Then init
 * builds a BootstrapClassLoader over the jars under lib and the classes directory and strips the
 * class name, and the target's static main is invoked with the remaining arguments. The static
 * exit reuses the stored class name and loader to call the target's static no-argument exit, so
 * main must have run first.
 */
package ru.seltevo.common.bootstrap;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

public class Boot {
	public static final String PREFIX = "ru.seltevo.common.bootstrap.";
	public static final String ADMIN_PORT = PREFIX + "adminPort";
	public static final String BOOTSTRAP_BUNDLE = PREFIX + "bootstrapBundle";

	/**
	 * Assigned only in main; exit throws NullPointerException while it is still null.
	 */
	protected static Boot bootstrap;
	protected String mainClass;
	protected ClassLoader classLoader;

	public static final String LIB_APP_DIR = "lib/app";
	public static final String LIB_APP_UPDATE_DIR = "lib.app.update";

	protected String[] init(String[] args) throws SecurityException, IllegalArgumentException, MalformedURLException {
		ClassLoader parent = Thread.currentThread().getContextClassLoader();
		// Installed as the context loader before the argument check, so it stays in place even
		// when that check throws. A missing lib directory makes this constructor throw
		// IllegalArgumentException, and main then prints the trace and exits with status 1.
		ClassLoader loader = new BootstrapClassLoader("lib", new URL[] {new File("classes").toURI().toURL()}, parent);
		Thread.currentThread().setContextClassLoader(loader);

		if (args.length <= 0 || args[0] == null || args[0].length() == 0) {
			throw new IllegalArgumentException("Main class not specified!");
		}

		mainClass = args[0];
		this.classLoader = loader;

		// For example, {"app.Main", "start"} becomes {"start"}.
		return Arrays.copyOfRange(args, 1, args.length);
	}

	/**
	 * Each entry in the update folder replaces any same-named file in lib/app: the old file is
	 * deleted, the new one is renamed onto its path, and an "Updated" line is printed.
	 */
	private void updateLibs() {
		final File LIB_APP_DIR = new File("lib/app");
		final File LIB_APP_UPDATE_DIR = new File("lib.app.update");
		if(LIB_APP_UPDATE_DIR.exists() && LIB_APP_UPDATE_DIR.canRead() && LIB_APP_DIR.exists() && LIB_APP_DIR.canWrite()) {
			for(File f : LIB_APP_UPDATE_DIR.listFiles()) {
				String existsLibName = new StringBuilder(LIB_APP_DIR.getAbsolutePath()).append(File.separator).append(f.getName()).toString();
				File existsLib = new File(existsLibName);
				if(existsLib.exists()) {
					existsLib.delete();
				}
				f.renameTo(new File(existsLibName));
				System.out.println(new StringBuilder("Updated ").append(f.getName()).toString());
			}
		}
	}

	private void print() {
		StringBuilder buffer = new StringBuilder();
		buffer.append(System.getProperty("java.vendor"));
		buffer.append(" ");
		buffer.append(System.getProperty("java.vm.name"));
		buffer.append(" [");
		buffer.append(System.getProperty("java.version"));
		buffer.append("] ");
		buffer.append(System.getProperty("java.home"));
		System.out.println("Java Runtime: " + buffer.toString());
		RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
		if (runtimeMXBean != null) {
			System.out.println(new StringBuilder("  Runtime name: ").append(runtimeMXBean.getName()).toString());
		}
		System.out.println(new StringBuilder("  Java endorsed dirs: ").append(System.getProperty("java.endorsed.dirs")).toString());
		System.out.println(new StringBuilder("  OS: ")
				.append(System.getProperty("os.name"))
				.append(" ")
				.append(System.getProperty("os.version"))
				.append(" [")
				.append(System.getProperty("os.arch"))
				.append("]")
				.append(", file.encoding: ")
				.append(System.getProperty("file.encoding"))
				.append(", user.name: ")
				.append(System.getProperty("user.name"))
				.toString());
		buffer = new StringBuilder();
		buffer.append("current=");
		// Integer division truncates, so a total of 268435456 bytes prints as 262144k.
		buffer.append(Runtime.getRuntime().totalMemory() / 1024);
		buffer.append("k  free=");
		buffer.append(Runtime.getRuntime().freeMemory() / 1024);
		buffer.append("k  max=");
		buffer.append(Runtime.getRuntime().maxMemory() / 1024);
		buffer.append("k");
		System.out.println("  Heap sizes: " + buffer.toString());
	}

	protected void boot(String[] args) throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException, MalformedURLException {
		// Before init strips it, args[0] is the class name, so args[1] is the target's first
		// argument; "app.Main start" triggers the update, as does any set log4j.configuration
		// property.
		if(System.getProperty("log4j.configuration") != null||(args.length > 1 && ("start".equals(args[1])||"-estart".equals(args[1])))) {
			updateLibs();
		}
		args = init(args);

		// The property defaults to "0", so details print only when boot.info is set to some other
		// value.
		if(!"0".equals(System.getProperty("boot.info", "0")))
			print();

		Class<?> shell = Class.forName(mainClass, true, classLoader);
		Method shellMain = shell.getMethod("main", String[].class);
		// Wrapping in Object[] passes the array as the single String[] argument instead of
		// spreading it as varargs.
		shellMain.invoke(null, new Object[] { args });
	}

	protected boolean exitImpl() {
		try {
			Class<?> shell = Class.forName(mainClass, true, classLoader);
			Method exit = shell.getMethod("exit");
			exit.invoke(null);
			return true;
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	protected void loadProperies(ClassLoader loader, String bundleName) {
		try {
			ResourceBundle bundle = ResourceBundle.getBundle(bundleName, Locale.getDefault(), loader);
			Enumeration<String> keys = bundle.getKeys();
			while(keys.hasMoreElements()) {
				String key = keys.nextElement();
				String value = bundle.getString(key);
				// Properties already set win, so -D values take precedence, and null or blank
				// values are skipped; any failure, such as a missing bundle, is ignored.
				if(!System.getProperties().containsKey(key) && value != null && value.trim().length() > 0){
					System.setProperty(key, value);
				}
			}
		}catch(Exception e){
		}
	}

	public static void main(String[] args) {
		try {
			bootstrap = new Boot();
			bootstrap.boot(args);
		} catch(Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	public static void exit() {
		bootstrap.exitImpl();
	}
}
