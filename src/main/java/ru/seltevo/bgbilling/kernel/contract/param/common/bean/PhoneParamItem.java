/*
 * Holds one phone of a phone parameter as three free strings (number, format and comment), set
 * through the full constructor or the setters; nothing is parsed or checked.
 */
package ru.seltevo.bgbilling.kernel.contract.param.common.bean;

import java.io.Serializable;

/**
 * Один телефон параметра-телефона: номер, формат и комментарий.
 */
public class PhoneParamItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Номер телефона. */
	private String phone;
	/** Формат номера. */
	private String format;
	/** Комментарий. */
	private String comment;

	/**
	 * Конструктор по умолчанию.
	 */
	public PhoneParamItem() {}

	/**
	 * Stores the values as given; null for any of them is accepted and kept.
	 */
	public PhoneParamItem( final String phone, final String format, final String comment )
	{
		this.phone = phone;
		this.format = format;
		this.comment = comment;
	}

	public String getPhone()
	{
		return phone;
	}

	/**
	 * The number is kept as entered, so any normalisation is up to the caller.
	 */
	public void setPhone( final String phone )
	{
		this.phone = phone;
	}

	public String getFormat()
	{
		return format;
	}

	public void setFormat( final String format )
	{
		this.format = format;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( final String comment )
	{
		this.comment = comment;
	}
}
