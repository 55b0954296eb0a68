/*
 * Writes the card data of contract cid into rootNode for rendering with the contract.xsl
 * stylesheet: a user element with the caller's id, then the contract XML streamed in by
 * ContractUtils through a StAX writer backed by a DOMResult on rootNode.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractUtils;

import java.sql.SQLException;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.dom.DOMResult;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Заполнение данных карточки договора.
 */
public class ActionContractCard extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        // Only negative ids are refused here, so cid 0 still reaches ContractUtils.
        if (cid < 0)
            throw new BGIllegalArgumentException();

        rootNode.setAttribute("xslt", "contract.xsl");

        Element user = createElement(rootNode, "user");
        user.setAttribute("id", String.valueOf(userID));

        try
        {
            XMLOutputFactory xof = XMLOutputFactory.newInstance();
            XMLStreamWriter w = xof.createXMLStreamWriter(new DOMResult(rootNode));
            new ContractUtils(con).addContractXML(cid, w, true);
        }
        catch (XMLStreamException e)
        {
            // A stream error is printed and the action still returns normally with whatever had
            // been written.
            e.printStackTrace();
        }
    }
}
