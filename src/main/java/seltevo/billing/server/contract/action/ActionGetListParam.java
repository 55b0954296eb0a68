/*
 * Returns the choices of a list-type contract parameter and the contract's current choice. A "not
 * specified" placeholder item with id -1 always comes first. The selected value and custom text
 * are filled in only when the user may read the parameter; otherwise the defaults -1 and empty are
 * sent.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.security.server.PermissionChecker;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ListParamValue;
import ru.seltevo.common.model.IdTitle;

public class ActionGetListParam extends ActionBase
	{	
		@Override
	    public void doAction()
	            throws SQLException, BGException
	    {

			int pid = getIntParameter("pid", -1);

			Element values =  createElement(rootNode, "values");
			addListItem(values, "-1", "-- не указано --");

			// With a non-positive pid or contract id, the response holds only the placeholder item
			// and no value attributes.
			if (pid <= 0 || cid <= 0)
			{
				return;
			}

            ContractParameterManager contractParameterManager = new ContractParameterManager(con);

			for(IdTitle listItem : contractParameterManager.getParameterListValues(pid))
			{
				addListItem(values, listItem.getId(), listItem.getTitle());
			}
			
			String value = "-1";
			String customValue = "";
			
			// Without read permission the option list is still returned, but which option the
			// contract has stays hidden.
			if (PermissionChecker.checkReadContractParameter(pid, userID))
			{
				ListParamValue listParamValue = contractParameterManager.getContractListParamValue(cid, pid);
				if (listParamValue != null)
				{
					value = listParamValue.getValue();
					customValue = listParamValue.getCustomValue();
				}
			}
			
			values.setAttribute("value", value);
			values.setAttribute("custom_value", customValue);
		}
	}
