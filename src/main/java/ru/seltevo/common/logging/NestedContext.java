package ru.seltevo.common.logging;

import java.util.Deque;
import java.util.LinkedList;

import org.apache.log4j.MDC;

public class NestedContext {
	
	/**
	 * Имя, под которым используется MDC-объект
	 */
	public static final String KEY = "nestedContext";
	
	/** Фактический контекст.
	 * Может быть скопирован между потоков. Так что вынесен отдельно. */
	static final InheritableThreadLocal<Deque<String>> nestedContext;
	
	/** Обертка над контекстом. */
	static final ThreadLocal<Deque<String> > nestedContextWrapper;
	
	static {
		// Ensures log4j is configured before MDC is used.
		Log4j.init();
		nestedContext = new InheritableThreadLocal<Deque<String>>() {
			@Override
			protected Deque<String> initialValue() {
				// toString returns only the last element, so MDC output shows the innermost name,
				// or null when the stack is empty.
				return new LinkedList<String>() {
					@Override
					public String toString() {
						return peekLast();
					}
				} ;
			}

			@Override
			public final Deque<String> childValue(Deque<String> parentValue) {
				if( parentValue != null ) {
					// A child thread gets its own copy of the parent's stack at creation. Later
					// pushes in either thread do not affect the other.
					return  new LinkedList<String>(parentValue) {
						@Override
						public String toString() {
							return peekLast();
						}
					};
				} else {
					return null;
				}
			}			 
		};
		
		nestedContextWrapper = new ThreadLocal<Deque<String> >() {
			@Override
			protected Deque<String> initialValue() {
				// Runs once per thread on first use. The same deque is put into MDC, so later
				// pushes show up without another put.
				Deque<String> result = nestedContext.get(); 
				MDC.put(KEY, result );
				return result;
			}
		};
	}
	/**
	 * Добавляет значение name к контекст вызовов
	 * @param name значение
	 */
	public static void push( String name ) {
		// offer adds at the tail, and pop and get read the tail, so the tail is the top.
		nestedContextWrapper.get().offer(name);
	}
	
	/**
	 * Откатывает стек.
	 */
	public static void pop() {
		// On an empty stack this returns null without an exception.
		nestedContextWrapper.get().pollLast();
	}
	
	/**
	 * Возвращает тек. значение в контексте вызовов
	 * @return текущее значение
	 */
	public static String get() {
		return nestedContextWrapper.get().peekLast();
	}
}
