/*
 * A charge type in the type tree with a payback flag; its annotation links it to
 * ChargeTypeModifiedEvent and ChargeService.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import javax.xml.bind.annotation.XmlAttribute;

import ru.seltevo.bgbilling.kernel.contract.balance.common.ChargeService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.event.ChargeTypeModifiedEvent;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;

@DirectoryItem(
		eventClass = ChargeTypeModifiedEvent.class,
		serviceClass = ChargeService.class
)
public class ChargeType
		extends BalanceBaseType
{

	private boolean payback;

	public ChargeType()
	{
	}

	/**
	 * The int parent id is boxed when passed up, so a type built here never has a null parentId.
	 */
	public ChargeType(int id, String title, int type, boolean editable, int pid, boolean payback)
	{
		super(id, title, type, editable, pid);
		this.payback = payback;
	}

	@XmlAttribute
	public boolean isPayback()
	{
		return payback;
	}

	public void setPayback(boolean payback)
	{
		this.payback = payback;
	}
}
