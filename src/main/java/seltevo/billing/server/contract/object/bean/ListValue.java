package seltevo.billing.server.contract.object.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Значение списочного параметра объектов (строка таблицы object_list_value: id, param_id, title).
 * Id and title come from IdTitle, so the values can be listed as ListItem.
 */
public class ListValue
	extends IdTitle
{
	/**
	 * Column param_id: the object parameter this list value belongs to.
	 */
	private int paramId;

	public int getParamId()
	{
		return paramId;
	}

	public void setParamId( int paramId )
	{
		this.paramId = paramId;
	}
}
