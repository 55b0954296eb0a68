/*
 * Holds an object's flag parameter value as a primitive boolean, so it reads false until setValue
 * is called.
 */
package seltevo.billing.server.contract.object.bean;

/**
 * Значение параметра-флага объекта (object_param_value_flag).
 */
public class FlagParamValue
	extends ParamValue
{
	private boolean value;

	public boolean getValue()
	{
		return value;
	}

	public void setValue( boolean value )
	{
		this.value = value;
	}

	@Override
	public String toString()
	{
		return String.valueOf( value );
	}
}
