/*
 * Contract for an alarm job; a caller runs one round of it through doTask.
 */
package ru.seltevo.bgbilling.kernel.admin.server.errorlog;

public interface AlarmTask {
	public void doTask();
}
