/*
 * JSP action that puts the result of the inherited getCardList into dataMap under "cards".
 */
package seltevo.billing.server.contract.action.web;

import seltevo.billing.server.ActionResultContentType;
import seltevo.billing.server.contract.action.ActionContractCard2ListTypes;

import ru.seltevo.bgbilling.common.BGException;

public class ActionCards extends ActionContractCard2ListTypes
{
    @Override
    public void doAction() throws BGException
    {
        request.setAttribute("contentType", ActionResultContentType.jsp);
        dataMap.put("cards", getCardList());
    }
}
