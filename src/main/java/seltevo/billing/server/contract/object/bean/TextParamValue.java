/*
 * Holds an object's text parameter value; toString returns the raw text, so it gives null while
 * unset.
 */
package seltevo.billing.server.contract.object.bean;

/**
 * Значение текстового параметра объекта (object_param_value_text).
 */
public class TextParamValue
	extends ParamValue
{
	private String value;

	public String getValue()
	{
		return value;
	}

	public void setValue( String value )
	{
		this.value = value;
	}

	@Override
	public String toString()
	{
		return value;
	}
}
