package seltevo.billing.server.contract.object.bean;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObjectType;

/**
 * Тип объекта договора (строка таблицы object_type) в старом виде.
 * Shares the row mapping with the kernel bean: nameMakros = entityTitleMacros (column
 * name_macros), moduleList = moduleIds (table object_type_module).
 */
public class ObjectType
	extends ContractObjectType
{
	public String getNameMakros()
	{
		return getEntityTitleMacros();
	}

	public void setNameMakros( String nameMakros )
	{
		setEntityTitleMacros( nameMakros );
	}

	/**
	 * Коды модулей типа; a copy of the module id set, empty when none were loaded.
	 */
	public List<Integer> getModuleList()
	{
		// Returns a copy, so changing the list does not change the type's module set.
		return getModuleIds() == null ? new ArrayList<Integer>() : new ArrayList<Integer>( getModuleIds() );
	}

	public void setModuleList( List<Integer> moduleList )
	{
		// Duplicates are dropped and order is kept: [3, 1, 3] becomes [3, 1]. Null stays null.
		setModuleIds( moduleList == null ? null : new LinkedHashSet<Integer>( moduleList ) );
	}
}
