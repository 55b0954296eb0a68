/*
 * Renders a typed-in phone number in each format configured for the parameter under
 * phones.numberFormats.<pid>. The variants are returned as phone1, phone2, and so on, plus
 * countPhone. A single PhoneParamItem is reused, with its format changed before each
 * PhoneUtils.getPhones call.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.admin.bean.PhoneUtils;
import seltevo.billing.server.contract.action.base.ActionBase;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.contract.param.common.bean.PhoneParamItem;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.PhoneParamValue;
import ru.seltevo.common.Utils;

/**
 * Generate numbers
 */
public class ActionPhoneVariationFormats extends ActionBase
{
	@Override
	public void doAction() throws Exception
	{
		// number data
		int pid = getIntParameter("pid", -1);
		String insertedPhone = getParameter("phone", null);
		String formats = setup.get("phones.numberFormats." + pid, null);
		if (pid > 0 && insertedPhone != null)
		{
			Element phone = createElement(rootNode, "phone");

			PhoneParamValue paramValue = new PhoneParamValue();
			PhoneParamItem item = new PhoneParamItem();
			item.setPhone(insertedPhone);
			paramValue.addPhoneItem(item);

			// countPhone is still written, as 0, when no formats are configured.
			int count = 0;
			if (formats != null)
				for (String format : Utils.toList(formats))
				{
					count++;
					item.setFormat(format);
					String phones = PhoneUtils.getPhones(setup, pid, paramValue);
					// no parentheses in the result: insert an empty group after the first dash
					if (phones.indexOf("(") == -1)
						phones = phones.replaceFirst("-", "-( )");
					// All dashes are removed afterwards, so a result a-b-c first becomes a-( )b-c
					// and then a( )bc.
					phone.setAttribute("phone" + count, phones.replaceAll("\\-" , ""));
 				}
				phone.setAttribute("countPhone", String.valueOf(count));
		}
	}
}
