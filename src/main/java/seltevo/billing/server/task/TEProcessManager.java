/*
 * Answers monitoring commands for a TaskExecuter. Each command text received by the inherited
 * ProcessManager goes to executeCommand, which acts on the executer and returns the reply text.
 * The constructor sets the port and calls start before returning.
 */
package seltevo.billing.server.task;

import seltevo.billing.server.TaskExecuter;
import seltevo.billing.server.util.manager.ProcessManager;

import ru.seltevo.common.Utils;

/**
 * Взаимодействие по сокетам для мониторинга
 */
public class TEProcessManager extends ProcessManager {

	private TaskExecuter taskExecuter = null;

	public TEProcessManager( TaskExecuter te, int port) {
		taskExecuter =  te;
		this.port = port;
		System.out.println("Starting TEProccessManager on " + port );
		this.start();
	}

	@Override
	protected String executeCommand(String command) {
		// Returned unchanged when no command matches. Matching is exact and case-sensitive.
		String result= "TEProccessManager => Unknown command : " + command;
		if (command.equals("status"))
			result = taskExecuter.getStatusString();
		else if (command.equals("resume")) {
			taskExecuter.setStatus(TaskExecuter.STATUS_WORK );
			result = "ok";
		}
		else if (command.equals("pause")) {
			taskExecuter.setStatus(TaskExecuter.STATUS_SUSPENDED);
			result = "ok";
		}
		else if (command.equals("stop")) {
			taskExecuter.setStatus(TaskExecuter.STATUS_FINISHED);
			result = "ok";
			// A failure while closing s is ignored, and stop still replies ok and clears run.
			try {s.close();}
			catch (Exception e){}
			run = false;
		} 
		else if (command.equals("reload")) {
			// The status from before the reload is restored afterwards, so a paused executer stays
			// paused and a working one resumes.
			int status = taskExecuter.getStatus();
			taskExecuter.setStatus(TaskExecuter.STATUS_SUSPENDED);
			taskExecuter.reloadTasks();
			result = "ok";
			taskExecuter.setStatus(status);	
			
	   } 
		else if (command.equals("gc")) {
			System.gc();System.gc();System.gc();System.gc();
			result=" System.gc() was invoked";			
		}
		else if (command.equals("debug=on")){
			taskExecuter.setDebug(true);
			result = "ok";
		}
		else if (command.equals("debug=off")){
			taskExecuter.setDebug(false);
			result = "ok";
		}
		else if (command.equals("sysvar")){
			result = Utils.getSystemVariables();
		}
		else if (command.equals("javavar")){
			result = Utils.getJavaProperties();
		}		
		else if (command.equals("conpool")){
			result = taskExecuter.getPoolStackTrace();
		}
		return result;
	}	
}
