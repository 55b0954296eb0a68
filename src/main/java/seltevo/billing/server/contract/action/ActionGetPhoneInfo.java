/*
 * Writes a contract's phone parameter into a "phone" element. Each stored phone entry gets one
 * numbered set of attributes, followed by a count, and the configured custom number length is
 * always added. Nothing is written unless both the contract id and the parameter id are positive.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.SQLException;
import java.util.Iterator;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.contract.param.common.bean.PhoneParamItem;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.PhoneParamValue;

// get contact info phone
public class ActionGetPhoneInfo extends ActionBase
{
	public void doAction() throws SQLException
	{
		int pid = getIntParameter("pid", -1);

		if (cid > 0 && pid > 0)
		{
			Element phone = createElement(rootNode, "phone");
			// get contact phone
			PhoneParamValue value = new ContractParameterManager(con).getPhoneParam(cid, pid);
			if (value != null)
			{
				int i = 1;
				Iterator<PhoneParamItem> iter = value.iterator();
				while (iter.hasNext())
				{
					PhoneParamItem item = iter.next();

					// The prefix comes from a per-parameter key, such as phones.prefix.7.2 for
					// parameter 7, entry 2. If that key is absent it falls back to
					// phones.prefix.2, and then to null.
					phone.setAttribute("pref" + i, setup.get("phones.prefix." +
						pid + "." + i, setup.get("phones.prefix." + i, null)));
					phone.setAttribute("phone" + i, item.getPhone());
					phone.setAttribute("format" + i, item.getFormat());
					phone.setAttribute("comment" + i, item.getComment());

					i++;
				}
				// After the loop, i is one past the last entry, so three phones give count 3. When
				// the parameter has no value, no count attribute is written.
				i = i-1;
				phone.setAttribute("count", String.valueOf(i));
			}
			phone.setAttribute("customLengthNumber", setup.get("phones.customLengthNumber", "11"));
		}

	}
}
