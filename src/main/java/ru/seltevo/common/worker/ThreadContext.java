/*
 * Keeps each thread's current context in a static ThreadLocal. push initializes a context, binds
 * it and returns the previous one. The caller hands that value back to pop, which restores it and
 * then destroys the popped context.
 */
package ru.seltevo.common.worker;

public class ThreadContext {
	private static ThreadLocal<? super ThreadContext> threadContext = new ThreadLocal<>();
	
	@SuppressWarnings("unchecked")
	public static <C extends ThreadContext> C get() {
		return (C) threadContext.get();
	}
	
	@SuppressWarnings("unchecked")
	public static <C> C get(Class<C> clazz) {
		return (C) threadContext.get();
	}
	
	public static <C extends ThreadContext> void set(C context) {
		threadContext.set(context);
	}
	
	public void init() {}
	
	public void destroy() {}
	
	public static ThreadContext push(ThreadContext context) {
		ThreadContext parent = get();
		context.init();
		set(context);
		return parent;
	}
	
	public static void pop(ThreadContext context, ThreadContext parentContext) {
		set(parentContext);
		context.destroy();
	}
}
