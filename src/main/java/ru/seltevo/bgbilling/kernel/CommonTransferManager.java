/*
 * Sends a request through the TransferData of a DBInfo, then checks the reply document against a
 * digest. getDocument posts the request and reads back the document; checkAnswer finds the data
 * element, reads an attribute whose name comes from Utils.swapWords, and compares it with a cp1251
 * digest built from the caller's random bytes, PART and the document's message.
 */
package ru.seltevo.bgbilling.kernel;

import seltevo.billing.module.admin.DBInfo;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.TransferData;

import java.io.UnsupportedEncodingException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class CommonTransferManager
{
	public static String PART = "<SECRET_PART>";

	public static Document getDocument(Request request, DBInfo dbInfo) throws Exception
	{

		Document doc = null;

		TransferData TD = (dbInfo != null ? dbInfo.getTransferData() : null);

		// Without a DBInfo or a TransferData nothing is sent and null is returned, which
		// checkAnswer turns into false.
		if (TD != null)
		{
			TD.postData(request);
			doc = TD.getDocument();
		}
		return doc;
	}

	public static boolean checkAnswer(Document doc, String randomBytes) throws UnsupportedEncodingException
	{
		boolean flag = false;
		if (doc == null)
		{
			return flag;
		}
		Element data = doc.getDocumentElement();
		// When the root is not data, the first data element found anywhere by the XPath lookup is
		// used.
		if (!"data".equals(data.getNodeName()))
			data = (Element)XMLUtils.selectNode(doc, "//data");
		String secretAns = data.getAttribute(Utils.swapWords("esrcte"));

		// A missing or empty attribute leaves the result false without computing a digest.
		if (!Utils.isEmptyString(secretAns))
		{
			String message = Utils.getMessage(doc);
			StringBuffer buffer = new StringBuffer();
			buffer.append(randomBytes);
			buffer.append(PART);
			buffer.append(message);
			// Any change to the order of the three parts or to the charset gives a different
			// digest, and the comparison fails.
			String digest = Utils.getDigest(buffer.toString(), "cp1251");
			flag = digest.equals(secretAns);
		}
		return flag;
	}

}
