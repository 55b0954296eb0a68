/*
 * Renders a contract card as a PDF download. The id parameter selects the XSL template, and the
 * title parameter supplies the file name. A card element receives a user child and then the
 * contract XML, written through a StAX writer over a DOMResult. The document is then transformed
 * into PDF directly on the response stream, and any failure is wrapped in BGException.
 */
package seltevo.billing.server.contract.action.web;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractUtils;

import java.io.OutputStream;
import java.sql.SQLException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.web.action.XSLManager;
import ru.seltevo.common.FOUtils;
import ru.seltevo.common.io.Base64;
import ru.seltevo.common.util.FileDownload;

public class ActionGetCards extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException {
		try {
			String idCard = getParameter("id");
			// The title is decoded from its web form of Base64 and then from Base64 into a UTF-8
			// string; it becomes the download name with .pdf appended.
			String titleCard = Base64.decode(Base64.decodeWeb(getParameter("title")),"utf-8");

			StringBuilder fileName = new StringBuilder();
			fileName.append(titleCard);
			fileName.append(".pdf");
			response.setContentType("application/pdf");
			response.setHeader("Content-Disposition", FileDownload.getContentDisposition(request, fileName.toString(), false));
			DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
			dFactory.setNamespaceAware(true);
			DocumentBuilder docBuilder = dFactory.newDocumentBuilder();
			Document document = docBuilder.newDocument();

			Element card = document.createElement("card");
			Element user = createElement(card, "user");
			user.setAttribute("id", String.valueOf(userID));

			XMLOutputFactory factory = XMLOutputFactory.newInstance();
			// The stream writer appends into card itself, so the user element added above comes
			// before the contract data.
			XMLStreamWriter writer = factory.createXMLStreamWriter(new DOMResult( card ));
			new ContractUtils(con).addContractXML(cid, writer, true);
			document.appendChild(card);

			OutputStream out = response.getOutputStream();
			XSLManager.getInstance().transform(new DOMSource(document), idCard, FOUtils.renderSAXResult(out, "application/pdf"));
			// Marks the result as binary, since the PDF has already been written straight to the
			// output stream.
			request.setAttribute("contentType", "binary");
			out.flush();
			out.close();
		} catch (Exception e) {
			throw new BGException(e);

		}
	}

}
