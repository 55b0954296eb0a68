/*
 * Gathers additional contract cards. The caller supplies a starting list, listeners append cards
 * through addCard, and the caller reads the same list back with getCardList.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import seltevo.billing.server.contract.bean.ContractCard;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.LocalEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Событие для формирования списка дополнительных карт договора.
 * Карты добавляются в список методом addCard.
 */
@XmlRootElement
public class GetContractCardsList extends LocalEvent
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( GetContractCardsList.class );

	private List<ContractCard> cardList;

	@SuppressWarnings("unused")
	protected GetContractCardsList()
	{
	}

	/**
	 * The list is stored as given, not copied, so every addCard shows up in the caller's list, and
	 * the list must accept add.
	 */
	public GetContractCardsList( int userId, int cid, List<ContractCard> startList )
	{
		super( 0, cid, userId );

		cardList = startList;
	}
	
	public List<ContractCard> getCardList()
	{
		return cardList;
	}
	
	/**
	 * Builds a new ContractCard with only id and title set and appends it; an id that is already
	 * present is added again.
	 */
	public void addCard(String id, String title)
	{
		ContractCard card = new ContractCard();
		card.setId(id);
		card.setTitle(title);
		
		cardList.add(card);
	}	
}
