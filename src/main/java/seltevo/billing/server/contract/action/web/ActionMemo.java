/*
 * Shows one contract memo by id through JSP. If the memo is missing, belongs to a contract other
 * than cid, or is not visible, a placeholder memo is shown instead. The placeholder carries the
 * requested id, cid and the current time, and its text lists all three possible reasons, so the
 * page never reveals which one applied.
 */
package seltevo.billing.server.contract.action.web;

import seltevo.billing.server.ActionResultContentType;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractMemo;
import seltevo.billing.server.contract.bean.ContractMemoManager;

import java.sql.SQLException;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;

public class ActionMemo extends ActionBase {
	@Override
	public void doAction() throws SQLException, BGException {
		request.setAttribute("contentType", ActionResultContentType.jsp);
		int id = getIntParameter("id", -1);
		ContractMemo contractMemo = new ContractMemoManager(con).getMemo(id);
        if (contractMemo == null
           || contractMemo.getContractId() != cid
           || !contractMemo.isVisibled())
       {
        	contractMemo = new ContractMemo();
        	contractMemo.setId(id);
        	contractMemo.setContractId(cid);
        	contractMemo.setTime(new Date());
        	contractMemo.setSubject("Примечание не доступно");
        	contractMemo.setComment("Запрошенное примечание не может быть отображено по следующей(им) причине(ам):\n"+
        	        "- примечание с указанным ID не существует(удалено);\n"+
        	        "- примечание принадлежит другому договору;\n"+
        	        "- примечание имеет флаг \"скрыто\"");
        }
       dataMap.put("contractMemo", contractMemo);
	}
}
