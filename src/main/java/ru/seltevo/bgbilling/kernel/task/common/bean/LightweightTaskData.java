/*
 * Holds one scheduler entry as loaded from storage. The entry gives when to run (month, day, hour
 * and weekday masks plus a minute bit mask), which task class and module to run, and its
 * parameters, priority, status, title, comment and Period. It carries data only; nothing here
 * evaluates the masks, so interpreting them is left to the code that reads the bean. The five
 * schedule fields are protected, so subclasses can read them directly.
 */
package ru.seltevo.bgbilling.kernel.task.common.bean;

import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.Period;

/**
 * Строка расписания планировщика (таблица scheduled_tasks) без экземпляра задачи:
 * маски месяца, дня, часа, дня недели и битовая маска минут, класс задачи и её параметры.
 */
public class LightweightTaskData
	extends Id
{
	/** Маска месяцев (0 - любой). */
	protected int month;
	/** Маска дней месяца (0 - любой). */
	protected int day;
	/** Маска часов (0 - любой). */
	protected int hour;
	/** Маска дней недели (0 - любой). */
	protected int dayOfWeek;
	/** Битовая маска минут 0-59 (0 - любая минута). */
	protected long min;

	/**
	 * Task identity and settings; all stay null or 0 after either constructor until their setters
	 * are called.
	 */
	private String className;
	private String moduleId;
	private String moduleName;
	private String params;
	private int priority;
	private int status;
	private String comment;
	private String title;
	private Period period;

	public LightweightTaskData()
	{
	}

	/**
	 * Arguments in order: month mask, day-of-month mask, hour mask, day-of-week mask, minute mask.
	 * Every other field is left null or 0.
	 */
	public LightweightTaskData( int mm, int dm, int hh, int dw, long min )
	{
		this.month = mm;
		this.day = dm;
		this.hour = hh;
		this.dayOfWeek = dw;
		this.min = min;
	}

	public int getMonth()
	{
		return month;
	}

	public void setMonth( int month )
	{
		this.month = month;
	}

	public int getDay()
	{
		return day;
	}

	public void setDay( int day )
	{
		this.day = day;
	}

	public int getHour()
	{
		return hour;
	}

	public void setHour( int hour )
	{
		this.hour = hour;
	}

	public int getDayOfWeek()
	{
		return dayOfWeek;
	}

	public void setDayOfWeek( int dayOfWeek )
	{
		this.dayOfWeek = dayOfWeek;
	}

	/**
	 * The minute mask is a long because 60 minute bits do not fit into a 32-bit int.
	 */
	public long getMin()
	{
		return min;
	}

	public void setMin( long min )
	{
		this.min = min;
	}

	public String getClassName()
	{
		return className;
	}

	public void setClassName( String className )
	{
		this.className = className;
	}

	public String getModuleId()
	{
		return moduleId;
	}

	public void setModuleId( String moduleId )
	{
		this.moduleId = moduleId;
	}

	public String getModuleName()
	{
		return moduleName;
	}

	public void setModuleName( String moduleName )
	{
		this.moduleName = moduleName;
	}

	public String getParams()
	{
		return params;
	}

	public void setParams( String params )
	{
		this.params = params;
	}

	public int getPriority()
	{
		return priority;
	}

	public void setPriority( int priority )
	{
		this.priority = priority;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus( int status )
	{
		this.status = status;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	/**
	 * Null unless set; no code here uses the period to limit when the entry runs.
	 */
	public Period getPeriod()
	{
		return period;
	}

	public void setPeriod( Period period )
	{
		this.period = period;
	}
}
