/*
 * Shows the items of one register as an XML table and adds its load log. For each item, the
 * contract title and comment, the balance item type, sum, comment and date become row attributes;
 * the type is looked up in the charge type or payment type directory depending on the register's
 * type. An unknown register id ends with a message rather than an empty table.
 */
package seltevo.billing.server.admin.integration.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.integration.action.base.ActionBase;
import seltevo.billing.server.admin.integration.bean.Register;
import seltevo.billing.server.admin.integration.bean.RegisterItem;
import seltevo.billing.server.admin.integration.bean.RegisterItemManager;
import seltevo.billing.server.admin.integration.bean.RegisterManager;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;

public class ActionRegisterItemTable
    extends ActionBase
{
	public void doAction()
		throws SQLException, BGException
	{
		int registerId = getIntParameter("register_id", -1);

        if (registerId < 0)
        	throw new BGIllegalArgumentException();
        
        ContractManager cm = new ContractManager(con);

        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");
        
        RegisterManager rm = new RegisterManager(con);
        RegisterItemManager prim = new RegisterItemManager(con);
        // Both directories are fetched once before the loop; which one is read depends on the
        // register type.
        Directory<PaymentType> paymentTDirectory = context.getDirectory(PaymentType.class, 0);
        Directory<ChargeType> chargeTDirectory = context.getDirectory(ChargeType.class, 0);
		
		Register register = rm.getRegisterById(registerId);
		if (register == null)
			throw new BGMessageException("Реестр с данным кодом не найден");
		
		Element row = null;
		Contract contract;
		for (RegisterItem item : prim.getRegisterItems(register))
		{
			row = createElement(data, "row");
			
			contract = cm.getContractById(item.getContractId());
			// Items whose contract is not found simply get no contract attribute instead of
			// failing the request.
			if(contract != null)
				row.setAttribute("contract", new StringBuilder(String.valueOf(contract.getTitle())).append(" (").append(contract.getComment()).append(")").toString());
			
			row.setAttribute("id", item.getUniqueId());
			// register type 1 holds charges, others hold payments
			if(register.getRegisterType() == RegisterManager.TYPE_CHARGE)
				row.setAttribute("charge_id", String.valueOf(chargeTDirectory.get(item.getBalanceItemTypeId())));
			else
			{
				row.setAttribute("payment_id", String.valueOf(paymentTDirectory.get(item.getBalanceItemTypeId()).getTitle()));
			}
			// toPlainString keeps the sum out of exponent notation, e.g. a value of 1E+3 is shown
			// as 1000.
			row.setAttribute("summa", item.getSumma().toPlainString());
			row.setAttribute("comment", item.getBalanceItemComment());
			row.setAttribute("date", TimeUtils.formatDate(item.getDate()));
		}
		
		// The load_log element is always present, and stays empty when the register has no log.
		Element loadLog = createElement(rootNode, "load_log");
		if (register.getLoadLog() != null)
		{
			// Control characters other than tab, CR and LF are replaced with "?", since XML 1.0
			// does not allow them even inside a CDATA section.
			String log = register.getLoadLog().replaceAll("[^\\P{Cc}\\t\\r\\n]", "?");
			loadLog.appendChild(rootNode.getOwnerDocument().createCDATASection(log));
		}
	}
}
