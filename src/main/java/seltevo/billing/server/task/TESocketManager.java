/*
 * Command-line side of the scheduler. The constructor sets the default port and passes the
 * arguments to the inherited executeCommand. getHelpMessage supplies the usage text, and
 * startApplication supplies the way to launch the scheduler.
 */
package seltevo.billing.server.task;

import seltevo.billing.server.TaskExecuter;
import seltevo.billing.server.util.manager.SocketManager;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Взаимодействие по сокетам для управления планировщиком задач
 */
public class TESocketManager extends SocketManager {

	
	public TESocketManager(String args[]) {
		// Set before executeCommand runs, because the arguments are handled straight away inside
		// the constructor.
		port = 9066;
		executeCommand(args);
	}


	@Override
	protected String getHelpMessage() {
		StringBuffer sb = new StringBuffer();
		sb.append("\nUsage: [-?|-help] [-h<host>] [-p<port>] -e<command>");
		sb.append("\nParametrs:");
		sb.append("\n\t -?|-help        show this help");
		sb.append("\n\t -e<command>   execution one of the following commands:");
		sb.append("\n\t\t start        - starting the BGScheduler");
		sb.append("\n\t\t status       - show the current status of BGScheduler");
		sb.append("\n\t\t reload       - reload tasks from database");
		sb.append("\n\t\t sysvar       - show system variables");
		sb.append("\n\t\t javavar      - show java properties");
		sb.append("\n\t\t conpool      - show connection pool trace, need option db.trace=1 in data.properties");
		sb.append("\n\nExample1: scheduler.sh -estart");
		sb.append("\nExample2: scheduler.sh -ereload");
		sb.append("\nExample2: scheduler.sh -estop");
		return sb.toString();
	}


	@Override
	protected void startApplication() throws BGException {
		// The new TaskExecuter is not stored. It is built on the port held by this object.
		new TaskExecuter(port);
	}
}
