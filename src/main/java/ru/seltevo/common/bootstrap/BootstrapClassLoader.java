/*
 * Builds a URLClassLoader over the jars in a directory and its immediate subdirectories plus extra
 * URLs. getURLsForLoad merges both lists, drops any URL the system class loader already lists when
 * that loader is a URLClassLoader, and passes the result to the superclass constructor.
 */
package ru.seltevo.common.bootstrap;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BootstrapClassLoader extends URLClassLoader {
	private static final FileFilter jarFilter = new FileFilter() {
		@Override
		public boolean accept(File pathname) {
			// The match is case-sensitive, so "a.JAR" is skipped.
			if (pathname.isFile() && pathname.getName().endsWith(".jar"))
				return true;
			return false;
		}
	};


	private static final FileFilter folderFilter = new FileFilter() {
		@Override
		public boolean accept(File pathname) {
			return pathname.isDirectory();
		}
	};

	public BootstrapClassLoader(String path, URL[] urls, ClassLoader parent) {
		super(getURLsForLoad(path, urls), parent);
	}

	private static URL[] getURLsForLoad(String path, URL[] urls) {
		URL[] jars = getJars(new File(path), true);

		// A HashSet removes duplicates but leaves the URL order, and so the search order among
		// jars, unspecified.
		Set<URL> urlSet = new HashSet<>();
		Set<URL> loaded = new HashSet<>();

		ClassLoader system = getSystemClassLoader();
		// When the system loader is not a URLClassLoader, nothing is excluded.
		if (system instanceof URLClassLoader) {
			URLClassLoader urlClassLoader = (URLClassLoader) system;
			loaded.addAll(Arrays.asList(urlClassLoader.getURLs()));
		}

		for (int i = 0; i < jars.length; i++) {
			if (!loaded.contains(jars[i])) {
				urlSet.add(jars[i]);
			}
		}

		for (int i = 0; i < urls.length; i++) {
			if (!loaded.contains(urls[i])) {
				urlSet.add(urls[i]);
			}
		}

		return urlSet.toArray(new URL[urlSet.size()]);
	}

	private static void getJarsRecursively(List<File> jars, File currentPath) {
		// Goes only one level deep; jars in deeper subdirectories are not collected.
		for (File path : currentPath.listFiles(folderFilter)) {
			Collections.addAll(jars, path.listFiles(jarFilter));
		}

	}

	public static URL[] getJars(File path, boolean withInnerFolders) {

		if (jarFilter.accept(path)) {
			try {
				return new URL[] {path.toURI().toURL()};
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return new URL[0];
			}
		}

		if (path.isDirectory()) {
			List<File> jars = new ArrayList<File>();
			Collections.addAll(jars, path.listFiles(jarFilter));

			if (withInnerFolders)
				getJarsRecursively(jars, path);

			List<URL> urlList = new ArrayList<URL>();
			for (File f : jars) {
				try {
					urlList.add(f.toURI().toURL());
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
			return urlList.toArray(new URL[urlList.size()]);
		}
		// Reached for a missing path or for a file that is not a .jar.
		throw new IllegalArgumentException("Unknown path to jars!");
	}
}
