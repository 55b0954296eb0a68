/*
 * Collects extra contract actions from listeners. Each listener calls addAction, which appends the
 * action to an ordered list and records its id in a set, so actionAllowed can answer without
 * scanning the list.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import seltevo.billing.server.contract.bean.AdditionalContractAction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.LocalEvent;
import ru.seltevo.common.SerialUtils;

@XmlRootElement
public class GetAdditionalActionListEvent extends LocalEvent
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(GetAdditionalActionListEvent.class);

	/**
	 * Keeps insertion order and duplicates: adding id 5 twice gives two entries here but one in
	 * actionSet.
	 */
	private List<AdditionalContractAction> actionList = new ArrayList<AdditionalContractAction>();
	private Set<Integer> actionSet = new HashSet<Integer>();

	@SuppressWarnings("unused")
	protected GetAdditionalActionListEvent()
	{
	}

	public GetAdditionalActionListEvent(int userId, int cid)
	{
		super(0, cid, userId);
	}

	/**
	 * Взять список экшенов.
	 */
	public List<AdditionalContractAction> getActionList()
	{
		return actionList;
	}

	/**
	 * Добавить экшен.
	 */
	public void addAction(int id, String title)
	{
		actionList.add(new AdditionalContractAction(id, title));
		actionSet.add(id);
	}

	/**
	 * Проверить наличие действия.
	 */
	public boolean actionAllowed(int id)
	{
		// True if any addAction call used this id; after addAction(5, "x"), actionAllowed(5) is
		// true and actionAllowed(6) is false.
		return actionSet.contains(id);
	}
}
