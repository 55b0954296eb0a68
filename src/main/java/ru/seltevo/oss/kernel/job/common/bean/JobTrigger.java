/*
 * Plain holder for a server job trigger: the job it fires, its active window, its type and data,
 * and its fire-time counters.
 */
package ru.seltevo.oss.kernel.job.common.bean;

import java.util.Date;

/**
 * Триггер для задания на сервере
 * 
 */
public class JobTrigger {
	public static final short TYPE_SIMPLE = 0;
	public static final short TYPE_CALENDAR = 1;

	private long id;
	private long jobId;

	private Date timeFrom;
	private Date timeTo;
	private int type;
	private String data;
	private boolean persistent;

	private Date fireTimeLast;
	private Date fireTimeNext;
	private long fireTimeCount;

	public JobTrigger() {
	}

}
