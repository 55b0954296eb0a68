/*
 * Lists the memos of one contract as table rows. Memos are read through ContractMemoManager with
 * false as the second argument, and each row gets the memo's id, subject, visibility flag, time
 * and author name.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractMemo;
import seltevo.billing.server.contract.bean.ContractMemoManager;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.UserMap;

/**
 * обработчик напоминий.
 * 
 */
public class ActionContractMemo extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        // The contract id is taken from the cid parameter; zero or negative values return without
        // adding a table.
        int id = getIntParameter("cid", -1);
        
        if (id <= 0)
        {
        	return;
        }

        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");
        List<ContractMemo> memoList = new ContractMemoManager(con).getMemoList(id, false);
        for(ContractMemo memo:memoList)
        {
            Element element = createElement(data, "row");
        	element.setAttribute("f0", String.valueOf(memo.getId()));
        	element.setAttribute("f1", memo.getSubject());
        	// The visibility flag is written as the text "true" or "false".
        	element.setAttribute("f2", String.valueOf(memo.isVisibled()));
        	// The time is formatted down to seconds, as day.month.year hours:minutes:seconds.
        	element.setAttribute("f3", TimeUtils.format(memo.getTime(), "dd.MM.yyyy HH:mm:ss"));
        	// The author column shows the name that UserMap holds for the memo's user id.
        	element.setAttribute("f4", UserMap.getUser(memo.getUserId()).getName());
        }
    }    
}
