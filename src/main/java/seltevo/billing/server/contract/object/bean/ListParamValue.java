package seltevo.billing.server.contract.object.bean;

/**
 * Значение списочного параметра объекта (object_param_value_list): the id of the chosen
 * object_list_value row, 0 when nothing is chosen.
 */
public class ListParamValue
	extends ParamValue
{
	private int value;

	public int getValue()
	{
		return value;
	}

	public void setValue( int value )
	{
		this.value = value;
	}

	@Override
	public String toString()
	{
		// Prints the chosen id, not its title; 0 means nothing is chosen.
		return String.valueOf( value );
	}
}
