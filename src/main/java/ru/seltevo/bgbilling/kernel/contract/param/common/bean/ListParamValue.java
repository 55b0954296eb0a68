package ru.seltevo.bgbilling.kernel.contract.param.common.bean;

import java.io.Serializable;

/**
 * Значение параметра-списка договора: код выбранного значения списка, его название
 * и произвольное значение (если выбрано не из списка).
 */
public class ListParamValue implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Код значения из списка (val), значение &lt; 1 - произвольное значение. */
	private int id;
	/** Название значения из списка. */
	private String value;
	/** Произвольное значение (custom_value). */
	private String customValue;

	/**
	 * Конструктор по умолчанию.
	 */
	public ListParamValue() {}

	public int getId()
	{
		return id;
	}

	public void setId( final int id )
	{
		this.id = id;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue( final String value )
	{
		this.value = value;
	}

	public String getCustomValue()
	{
		return customValue;
	}

	public void setCustomValue( final String customValue )
	{
		this.customValue = customValue;
	}

	/**
	 * Текстовое значение параметра, как в ContractParameterManager.getListParamValue:
	 * при коде &lt; 1 - произвольное значение, иначе название из списка.
	 */
	@Override
	public String toString()
	{
		// The other field is used when the preferred one is null. For example, id 0, customValue
		// null and value "A" gives "A".
		String result = id < 1 ? customValue : value;
		if( result == null )
		{
			result = id < 1 ? value : customValue;
		}
		// Never returns null: when both fields are null the result is "".
		return result != null ? result : "";
	}
}
