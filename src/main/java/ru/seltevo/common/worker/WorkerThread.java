/*
 * Thread that owns one context for its whole life, shared by every task its pool loop runs. run
 * pushes the optional nested logging context, initializes and binds the context, and runs the
 * target. It then commits, restores the previous context, recycles, destroys and pops in that
 * order.
 */
package ru.seltevo.common.worker;

import org.apache.log4j.Logger;

import ru.seltevo.common.logging.NestedContext;

public class WorkerThread<C extends ThreadContext> extends Thread {
	protected final C context;
	private final String nestedContext;

	private static final Logger logger = Logger.getLogger(WorkerThread.class);
		
	public WorkerThread(ThreadGroup group, Runnable target,
			String name, long stackSize, String nestedContext, C context) {
		super(group, target, name, stackSize);
		this.context = context;
		this.nestedContext = nestedContext;
	}

	@Override
	public void run() {
		if (nestedContext != null) {
			NestedContext.push(nestedContext);
		}
		if (context != null) {
			context.init();
		}
		ThreadContext parentContext = ThreadContext.get();
		ThreadContext.set(context);
		try {
			super.run();
			if (context instanceof Commitable) {
				((Commitable) context).commit();
			}
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
		} finally {
			ThreadContext.set(parentContext);
			if (context instanceof Recyclable) {
				((Recyclable) context).recycle();
			}
			if (context != null) {
				context.destroy();
			}
			if (nestedContext != null) {
				NestedContext.pop();
			}
		}
	}
	
}
