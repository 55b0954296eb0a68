/*
 * Caches the reflection data needed to manage one bean class. The constructor records the class's
 * public no-argument constructor and its first `@PostConstruct` and `@PreDestroy` methods.
 * `newInstance`, then `postConstruct` and finally `preDestroy` drive the bean's lifecycle. Lookups
 * of operations, getters and setters by name go to concurrent maps, so one instance can serve many
 * threads.
 */
package ru.seltevo.bgbilling.kernel.container.managed;

import java.beans.Introspector;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import ru.seltevo.bgbilling.kernel.container.resource.ResourceManager;

public class ManagedBeanInfo<B> {
	protected final Class<? extends B> clazz;
	protected final Constructor<? extends B> constructor;
	private final ConcurrentMap<String, Method> methodMap = new ConcurrentHashMap<String, Method>(8);
	private final ConcurrentMap<String, Method> getterMap = new ConcurrentHashMap<String, Method>(8);
	private final ConcurrentMap<String, Method> setterMap = new ConcurrentHashMap<String, Method>(8);

	private final static Class<?>[] nilClassArray = new Class<?>[0];
	
	public ManagedBeanInfo(Class<? extends B> clazz) {
		this.clazz = clazz;
		// Only methods declared on the class itself are scanned, not inherited ones, and the first
		// annotated one found wins.
		final Method[] postConstructCandidates = clazz.getDeclaredMethods();
		for (Method m : postConstructCandidates) {
			if (m.getAnnotation(PostConstruct.class) == null) {
				continue;
			}
			postConstruct = m;
			// Non-public callbacks are made accessible so that the later `invoke` calls do not
			// fail with an access error.
			if (!postConstruct.isAccessible() && (postConstruct.getModifiers() & Modifier.PUBLIC) == 0) {
				postConstruct.setAccessible(true);
			}
			break;
		}
		final Method[] preDestroyCandidates = clazz.getDeclaredMethods();
		for (Method m : preDestroyCandidates) {
			if (m.getAnnotation(PreDestroy.class) == null) {
				continue;
			}
			preDestroy = m;
			if (!preDestroy.isAccessible() && (preDestroy.getModifiers() & Modifier.PUBLIC) == 0) {
				preDestroy.setAccessible(true);
			}
			break;
		}
		
		Constructor<? extends B> constructor = null;
		// If there is no public no-argument constructor, the stack trace is printed and the field
		// stays null. `newInstance` then turns the resulting null dereference into an
		// `InstantiationException` naming the class.
		try {
			constructor = clazz.getConstructor(nilClassArray);
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.constructor = constructor;
	}
	
	private Method postConstruct = null;
	public void postConstruct(final ServerContext ctx, int moduleId, final B t) throws Exception {
		final ResourceManager resourceManager = ctx.getResourceManager();
		// Resources are injected before the annotated callback runs, so the callback can already
		// use them.
		resourceManager.inject(ctx, t, moduleId);
		if (postConstruct != null) {
			postConstruct.invoke(t);
		}
	}
	
	public B newInstance() throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		try {
			// A null constructor causes the `NullPointerException` caught below.
			return constructor.newInstance();
		} catch (NullPointerException e) {
			throw new InstantiationException(clazz.getName());
		}
	}
	
	private Method preDestroy = null;
	public void preDestroy(final B action) throws Exception {
		if (preDestroy != null) {
			preDestroy.invoke(action);
		}
	}
	
	/**
	 * Возвращает метод по его имени
	 * @param operation имя операции
	 * @return метод
	 * @throws SecurityException
	 * @throws NoSuchMethodException если метод не найден
	 */
	public Method getMethod(String operation) throws SecurityException, NoSuchMethodException {
		Method method = methodMap.get(operation);
		if (method == null) {
			// Only public methods without parameters are found, including inherited ones.
			final Method newMethod = clazz.getMethod(operation);
			// If two threads resolve the same name at once, `putIfAbsent` keeps the first stored
			// method, and both threads return that one.
			method = methodMap.putIfAbsent(operation, newMethod);
			if (method == null) {
				method = newMethod;
			}
		}
		return method;
	}
	
	/**
	 * Вернуть getter заданного поля
	 * @param action action
	 * @param name имя поля
	 * @return getter
	 * @throws NoSuchMethodException 
	 */
	public Method getGetter(final B action, final String name) throws NoSuchMethodException {
		Method method = getterMap.get(name);
		if (method == null) {
			Method newMethod = null;
			try {
				// Tried in turn, for example for name "active": `getActive`, then `isActive`, then
				// `active` itself. An empty name fails in `substring`.
				newMethod = clazz.getMethod(new StringBuilder("get").append(name.substring(0, 1).toUpperCase()).append(name.substring(1)).toString());
			} catch (NoSuchMethodException ex) {
				try {
					newMethod = clazz.getMethod(new StringBuilder("is").append(name.substring(0, 1).toUpperCase()).append(name.substring(1)).toString());
				} catch (NoSuchMethodException ex2) {
					try {
						newMethod = clazz.getMethod(name);
					} catch (NoSuchMethodException ex3) {
						throw ex3;
					}
				}
			}
			method = getterMap.putIfAbsent(name, newMethod);
			if (method == null) {
				method = newMethod;
			}
		}
		return method;
	}
	
	/**
	 * Вернуть setter заданного поля
	 * @param action action
	 * @param name имя поля
	 * @return setter
	 * @throws NoSuchMethodException 
	 */
	public Method getSetter(final B action, final String name) throws NoSuchMethodException {
		Method method = setterMap.get(name);
		if (method == null) {
			Method newMethod = null;
			final String setterName = new StringBuilder("set").append(name.substring(0, 1).toUpperCase()).append(name.substring(1)).toString();
			// Matches by name only, ignoring parameter types. The first public method named like
			// `setActive` or exactly like the field name is taken, in the order `getMethods`
			// returns.
			for (Method m : clazz.getMethods()) {
				if (m.getName().equals(setterName)) {
					newMethod = m;
					break;
				}
				if (m.getName().equals(name)) {
					newMethod = m;
					break;
				}
			}
			if (newMethod == null) {
				// A miss is not cached, so each later call for the same name scans the methods
				// again.
				return null;
			}
			method = setterMap.putIfAbsent(name, newMethod);
			if (method == null) {
				method = newMethod;
			}
		}
		return method;
	}
	
	static protected String inferName(Class<?> clazz) {
		// Derives a bean name from the simple class name, for example "ServerContext" becomes
		// "serverContext".
		return Introspector.decapitalize(clazz.getSimpleName());
	}
}
