/*
 * Runs one scheduled task given by its class name. Each call to getDescription or executeTask
 * creates a fresh instance by reflection, sets its module and execution time, and initialises it
 * with the task id and params. It then either asks for a description or runs the task, logging the
 * start and the duration.
 */
package seltevo.billing.server.task;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.task.bean.RunTask;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.server.util.Setup;

public class TaskBaseRunner extends RunTask{

	private int taskId = 0;
	private Date dt = null;
	private String className = null;
	private String params = null;
	private String moduleId;
	
	public TaskBaseRunner(String className, Date dt, int taskId, String params, String moduleId) throws Exception{
		this.taskId = taskId;
		this.dt = dt;	
		this.className = className;
		this.params = params;
		this.moduleId = moduleId;
		// taskId and moduleId are not checked, so moduleId may be null.
		if(this.className == null || this.params == null || this.dt == null){
			throw new Exception("error param");
		}
		
	}
	
	@Override
	public String getDescription(){
		
		try{
			TaskBase task = (TaskBase)Class.forName(className).newInstance();
			if(task == null){
				return null;
			}
			
			Calendar time = new GregorianCalendar();
			time.setTime(dt);
			
			task.setExecutingTime(time);
			task.setModuleId(moduleId);
			// Uses Setup.getSetup() here, while executeTask uses the inherited setup field.
			task.initTask(Setup.getSetup(), taskId, params);
			
			return task.getDescription();
		}
		catch (Exception e){
			// Any failure, including an unknown class name, yields null rather than an exception.
			return null;
		}
		
	}
	
	@Override
	public void executeTask() {
		try {
			TaskBase task = (TaskBase)Class.forName(className).newInstance();
			if ( task != null){
				log  =  Logger.getLogger(Class.forName(className));
				Calendar time = new GregorianCalendar();
				time.setTime(dt);
				task.setModuleId(moduleId);
				task.setExecutingTime(time);
				task.initTask(setup, taskId, params);

				long start = System.currentTimeMillis();
				log.info("start task id => " + taskId + " at time " + TimeUtils.format(dt,"dd.MM.yyyy HH"));

				task.startTask();

				long end = System.currentTimeMillis();
				// Elapsed time is cut to whole seconds, so 125400 ms gives 125.
				log.info("task time : "+TimeUtils.formatDeltaTime( ((end-start)/1000) ));
			}else {
				log.error("task is null");
			}
		}catch (Exception ex){
			log.error(ex);
		}
	}
	
	@Override
	public String toString(){
		return className;
	}
}
