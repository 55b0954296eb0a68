/*
 * Holds a contract object's date parameter value as a Calendar, which stays null until setValue is
 * called.
 */
package seltevo.billing.server.contract.object.bean;

import java.util.Calendar;

/**
 * Значение параметра-даты объекта (object_param_value_date).
 */
public class DateParamValue
	extends ParamValue
{
	private Calendar value;

	public Calendar getValue()
	{
		return value;
	}

	public void setValue( Calendar value )
	{
		this.value = value;
	}
}
