/*
 * Builds the "combo" list of printable contract card types from setup. Keys contractcard.1,
 * contractcard.2 and so on are read as id:title or id:title:groups. When a contract is loaded for
 * cid, entries whose group part has no bit in common with the contract's groups are left out. The
 * list is then passed to the GetContractCardsList event before doAction writes one "el" element
 * per card.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractCard;
import seltevo.billing.server.contract.bean.ContractManager;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.GetContractCardsList;
import ru.seltevo.common.Utils;

/**
 * Возвращает список типов печатных форм.
 */
public class ActionContractCard2ListTypes extends ActionBase
{
    @Override
    @SuppressWarnings({"ConstantConditions"})
    public void doAction() throws BGException
    {
        Element combo = createElement(rootNode, "combo");

        for (ContractCard c : getCardList())
        {
            Element el = createElement(combo, "el");
            el.setAttribute("id", c.getId());
            el.setAttribute("title", c.getTitle());
            el.setAttribute("title_enc", c.getTitleEncode());
        }
    }

    protected List<ContractCard> getCardList() throws BGException
    {
        List<ContractCard> cards = new ArrayList<ContractCard>();

        String card = "";
        Contract contract = null;
        if (cid > 0)
        {
            ContractManager cm = new ContractManager(con);
            contract = cm.getContractById(cid);
        }

        // Numbering must be contiguous: the loop stops at the first missing index, so with
        // contractcard.1 and contractcard.3 but no contractcard.2 only the first is read.
        for (int i = 1; card != null; i++)
        {
            card = setup.get("contractcard." + i, null);
            if (card != null)
            {
                // A limit of 3 keeps any further colons inside the group part; "inv: Invoice:1"
                // gives id "inv", title " Invoice" (the title is not trimmed) and group part "1".
                String[] arr = card.split(":", 3);
                if (arr.length > 1)
                {
                    // A card is kept when no contract was loaded (cid is not positive or not
                    // found), when it has no group part, or when the contract's group bits overlap
                    // the mask Utils.enumToMask builds from that part.
                    if (contract == null || arr.length <= 2 || (contract.getGroups() & Utils.enumToMask(arr[2])) != 0)
                    {
                        ContractCard contractCard = new ContractCard();
                        contractCard.setId(arr[0].trim());
                        contractCard.setTitle(arr[1]);
                        cards.add(contractCard);
                    }
                }
            }
        }

        // The event receives the user, cid and this list; the method returns the same cards list.
        GetContractCardsList event = new GetContractCardsList(userID, cid, cards);
        event = EventProcessor.getInstance().request(event);
        return cards;
    }
}
