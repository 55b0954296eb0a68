package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractGroupModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractGroupService;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.common.model.IdTitle;

/**
 * Группа договоров (строка таблицы contract_group). Код группы - номер бита в маске contract.gr (0..62).
 */
@DirectoryItem(eventClass=ContractGroupModifiedEvent.class, serviceClass=ContractGroupService.class)
public class ContractGroup
	extends IdTitle
{
	private static final long serialVersionUID = 1L;

	/** Группу можно присваивать договорам. */
	private boolean enabled;
	/** Принадлежность договора к группе нельзя менять вручную. */
	private boolean notEditable;

	public ContractGroup()
	{}

	/**
	 * id is the group code, which is the bit number in contract.gr. For example, group 3 sets bit
	 * 3, value 8.
	 */
	public ContractGroup( int id, String title )
	{
		super( id, title );
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled( boolean enabled )
	{
		this.enabled = enabled;
	}

	/**
	 * Uses the get prefix instead of is; bean introspection accepts both for a boolean.
	 */
	public boolean getNotEditable()
	{
		return notEditable;
	}

	public void setNotEditable( boolean notEditable )
	{
		this.notEditable = notEditable;
	}
}
