/*
 * At JVM shutdown, runs every OnShutdown callback after all hooks added through addShutdownHook
 * have finished. A counter is raised per hook and lowered after each hook's Runnable returns.
 */
package ru.seltevo.common.bootstrap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class Shutdown {
	private static AtomicInteger shutdownHooks = new AtomicInteger(0);

	public static void addShutdownHook(final Runnable hook) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				hook.run();
				shutdownHookStopped();
			}
		};
		shutdownHooks.incrementAndGet();
		Runtime.getRuntime().addShutdownHook(thread);
	}

	private static void shutdownHookStopped() {
		if (shutdownHooks.decrementAndGet() <= 0) {
			for (OnShutdown onShutdown : onShutdownList) {
				onShutdown.onShutdown();
			}
		}
	}

	private static List<OnShutdown> onShutdownList = new ArrayList<OnShutdown>(3);

	// -- add inner shutdown hook
	static {
		// This no-op hook keeps the count at one or more, so callbacks still run when no other
		// hook is registered.
		addShutdownHook(new Runnable() {
			@Override
			public void run() {
				// do nothing
			}
		});
	}

	public synchronized static void addOnShutdown(OnShutdown onShutdown) {
		onShutdownList.add(onShutdown);
	}

	public interface OnShutdown {
		public void onShutdown();
	}
}
