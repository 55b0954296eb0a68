/*
 * Supplies a new context each time a thread or task needs one.
 */
package ru.seltevo.common.worker;

public interface ThreadContextFactory<C extends ThreadContext> {
	C newThreadContext();
}
