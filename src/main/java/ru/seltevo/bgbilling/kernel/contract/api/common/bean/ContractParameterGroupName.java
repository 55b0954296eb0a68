/*
 * Names a contract parameter group as an id-title pair; both constructors only set what IdTitle
 * holds, and the no-arg one leaves defaults for binding.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Название группы параметров договора (таблица contract_parameter_group_name).
 */
public class ContractParameterGroupName
	extends IdTitle
{
	private static final long serialVersionUID = 1L;

	public ContractParameterGroupName()
	{}

	public ContractParameterGroupName( int id, String title )
	{
		super( id, title );
	}
}
