package ru.seltevo.oss.kernel.job.common.bean;

import java.util.Date;

/**
 * Задание для сервера
 * 
 */
public class Job {
	/**
	 * Plain data holder; the only constructor leaves every field at its default.
	 */
	private long id;
	private String group;
	private String name;
	private String className;

	/**
	 * Время начала выполнения.
	 */
	private Date timeFrom;

	/**
	 * Время окончания выполнения.
	 */
	private Date timeTo;
	private boolean concurrent;
	private boolean persistent;
	private String params;

	public Job() {
	}

}
