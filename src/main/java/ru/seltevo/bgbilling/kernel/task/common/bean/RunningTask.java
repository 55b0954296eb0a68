/*
 * Describes one queued one-off run: its description, whether it has executed, and its start time.
 * Fields are plain, with executed false and startTime null until set.
 */
package ru.seltevo.bgbilling.kernel.task.common.bean;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Разовое задание из очереди scheduled_task_run.
 */
public class RunningTask
	extends Id
{
	private String description;
	private boolean executed;
	private Date startTime;

	public String getDescription()
	{
		return description;
	}

	public void setDescription( String description )
	{
		this.description = description;
	}

	public boolean isExecuted()
	{
		return executed;
	}

	public void setExecuted( boolean executed )
	{
		this.executed = executed;
	}

	public Date getStartTime()
	{
		return startTime;
	}

	public void setStartTime( Date startTime )
	{
		this.startTime = startTime;
	}
}
