/*
 * Base for alarm tasks: registerTask stores the server setup and logger, which subclasses then
 * read in doTask.
 */
package ru.seltevo.bgbilling.kernel.admin.server.errorlog;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;

public abstract class DefaultAlarmTask implements AlarmTask {

	protected DefaultServerSetup setup;
	protected Logger log;

	public void registerTask(DefaultServerSetup setup, Logger log) {
		this.setup = setup;
		this.log = log;
	}
}
