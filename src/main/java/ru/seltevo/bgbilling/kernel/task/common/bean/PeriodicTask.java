/*
 * Holds a periodic task's run counter: the id from Id, a description, and amount as the counter
 * value, through plain getters and setters.
 */
package ru.seltevo.bgbilling.kernel.task.common.bean;

import ru.seltevo.common.model.Id;

/**
 * Счётчик запусков периодической задачи (таблица scheduled_periodic_run).
 */
public class PeriodicTask
	extends Id
{
	private String description;
	private int amount;

	public String getDescription()
	{
		return description;
	}

	public void setDescription( String description )
	{
		this.description = description;
	}

	public int getAmount()
	{
		return amount;
	}

	public void setAmount( int amount )
	{
		this.amount = amount;
	}
}
