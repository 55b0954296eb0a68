/*
 * Scheduled task definition that can instantiate its task class and decide whether a given moment
 * matches its schedule masks.
 */
package ru.seltevo.bgbilling.kernel.task.server.bean;

import seltevo.billing.common.TimeUtils;

import java.util.Calendar;

import ru.seltevo.bgbilling.kernel.task.common.bean.LightweightTaskData;
import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.server.util.Setup;

public class TaskData extends LightweightTaskData {
	private TaskBase task;
	private TaskBase dependTask;
	
	public TaskData(int mm, int dm, int hh, int dw, long min) {
		super(mm, dm, hh, dw, min);
	}

	public TaskBase getTask() {
		return task;
	}
	
	public TaskBase getDependTask() {
		return dependTask;
	}
	
	/**
	 * Creates the task class reflectively, hands it its own clone of the time so later changes to
	 * the caller's Calendar don't reach it, and passes setup, id and params; failures are only
	 * printed.
	 */
	public void initTask(Calendar time, Setup setup) {
		try {
			task = (TaskBase) Class.forName( getClassName() ).newInstance();
			if(task != null) {
				task.setExecutingTime( (Calendar) time.clone() );
				task.setModuleId( getModuleId() );
				task.initTask( setup, getId(), getParams() );
			}
		} 
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public boolean canWork(Calendar time) {
		if(TimeUtils.checkMasks(time, hour, dayOfWeek, month, day)) {
			// min is a bitmask of minutes, bit n for minute n, and 0 means any minute; e.g. min =
			// 1L<<30 matches only at minute 30.
			if( min == 0 || ((min & (1L << time.get(Calendar.MINUTE))) > 0) ) {
				return true;
			}
		}
		return false;
	}
}
