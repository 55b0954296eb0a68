/*
 * Renders the card of contract cid through the XSL template named by the "type" parameter and
 * delivers it in one of three ways. It builds its own DOM document with a "card" root, adds a user
 * element and the contract XML written by ContractUtils, and only then attaches that root to the
 * document. If "maildest" is given, the card is rendered to PDF in memory and mailed as the
 * attachment card.pdf. Otherwise, a contentType of application/pdf streams the PDF to the HTTP
 * response. In any other case the transform output goes into rootNode. Mail takes precedence over
 * contentType.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractUtils;
import seltevo.billing.server.util.MailMsg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.container.web.action.XSLManager;
import ru.seltevo.common.FOUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class ActionContractCard2 extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        final String file = getParameter("type");
        final String contentType = getParameter("contentType");

        // Both a non-negative cid and a template name are required; cid 0 is accepted.
        if (cid < 0 || Utils.isBlankString(file))
            throw new BGIllegalArgumentException();
        try
        {
            Document doc = XMLUtils.newDocument();
            Element card = doc.createElement("card");

            Element user = createElement(card, "user");
            user.setAttribute("id", String.valueOf(userID));

            try
            {
                XMLOutputFactory xof = XMLOutputFactory.newInstance();
                XMLStreamWriter w = xof.createXMLStreamWriter(new DOMResult(card));
                new ContractUtils(con).addContractXML(cid, w, true);
            }
            catch (XMLStreamException e)
            {
                e.printStackTrace();
            }

            // The card root becomes the document element only after it has been filled.
            doc.appendChild(card);

            String maildest = getParameter("maildest");
            if (Utils.notBlankString(maildest))
            {
                // The PDF is held in memory; 50000 is only the starting buffer size, and the
                // buffer grows for larger output.
                final ByteArrayOutputStream baos = new ByteArrayOutputStream(50000);
                XSLManager.getInstance().transform(new DOMSource(doc), file,
                        FOUtils.renderSAXResult(baos, "application/pdf"));
                Multipart m = new MimeMultipart();
                MimeBodyPart attach = new MimeBodyPart();
                m.addBodyPart(attach);
                DataSource ds = new DataSource()
                {
                    @Override
                    public String getContentType()
                    {
                        return "application/pdf";
                    }

                    @Override
                    public InputStream getInputStream() throws IOException
                    {
                        // Each call opens a fresh stream over a copy of the rendered bytes, so the
                        // mail code can read the attachment more than once.
                        return new ByteArrayInputStream(baos.toByteArray());
                    }

                    @Override
                    public String getName()
                    {
                        return "card.pdf";
                    }

                    @Override
                    public OutputStream getOutputStream() throws IOException
                    {
                        return null;
                    }
                };
                attach.setDataHandler(new DataHandler(ds));
                attach.setFileName("card.pdf");
                MailMsg msg = new MailMsg(setup);
                msg.sendMessage(maildest, "card.pdf", m);
            }
            else if (contentType != null && contentType.equals("application/pdf"))
                XSLManager.getInstance().transform(new DOMSource(doc), file,
                        FOUtils.renderSAXResult(response.getOutputStream(), "application/pdf"));
            else
            {
                XSLManager.getInstance().transform(new DOMSource(doc), file, rootNode);
            }
        }
        catch (BGException e)
        {
            // A BGException reaches the caller. Any other failure (transform, mail, I/O) is
            // printed and passed to the caller as a BGException.
            throw e;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new BGException(e);
        }
    }
}
