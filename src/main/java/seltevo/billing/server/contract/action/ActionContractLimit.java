/*
 * Returns two tables for one contract. The first is a paged log of its limit changes, carrying the
 * contract's closesumma as limitValue; the second lists the limit-move tasks returned by
 * LimitManager. The log query uses SQL_CALC_FOUND_ROWS so that page.processFoundRows, run right
 * after the paged read, can get the total for paging.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.LimitChangeTask;
import seltevo.billing.server.contract.bean.LimitManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;

public class ActionContractLimit extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int cid = getIntParameter("cid", -1);
        
        // Only a negative cid stops the action; 0 is passed on to the queries.
        if (cid < 0)
            return;
        
        Page page = getPage();
        int view = getIntParameter("view", 1);
        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");
        
        // A view of 1 sorts the log oldest first, and any other value sorts it newest first. The
        // page offset and size are bound as the two LIMIT parameters.
        String query = "SELECT SQL_CALC_FOUND_ROWS dt, uid, nvalue, comment, days "
                + "FROM log_contract_limit WHERE cid=? ORDER BY dt "
                + (view == 1 ? "ASC " : "DESC ")
                + "LIMIT ?, ?";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, cid);
        ps.setInt(2, page.getPageFirstRecordNumber() );
        ps.setInt(3, page.getPageSize());
        ResultSet rs = ps.executeQuery();
        while (rs.next())
        {
            Element element = createElement(data, "row");
            element.setAttribute("f0", TimeUtils.formatFullDate(rs.getTimestamp(1)));
            User user = UserMap.getUser( rs.getInt(2) );
            element.setAttribute("f1", user.getName());
            element.setAttribute("f2", rs.getString(3));
            element.setAttribute("comment", rs.getString(4));
            element.setAttribute("days", rs.getString(5));
        }
        rs.close();
        ps.close();
        
        // Kept directly after the paged query, because MySQL's found-rows count refers to the
        // statement just executed on the connection.
        page.processFoundRows(con);
        setPageAttribute(table, page);
        
        // Отобразим текущую сумму ограничения связи
        query = "SELECT closesumma FROM contract WHERE id=?";
        ps = con.prepareStatement(query);
        ps.setInt(1, cid);
        rs = ps.executeQuery();
        // id is matched against a single contract, so at most one row sets limitValue; when no row
        // is found, the attribute is absent.
        while (rs.next())
        {
            table.setAttribute("limitValue", rs.getString(1));
        }
        rs.close();
        ps.close();
        // Информация по сдвигу ЛП
        Element table1 = createElement(rootNode, "table_lp");
        data = createElement(table1, "data");
        for (LimitChangeTask task : new LimitManager(con).getContractMoveTasks(cid))
        {
            Element row = createElement(data, "row");
            User user = UserMap.getUser(task.getUserId());
            
            row.setAttribute("id",    String.valueOf(task.getId()));
            row.setAttribute("f0",    TimeUtils.format(task.getDate(), "dd.MM.yyyy"));
            row.setAttribute("f1",    user.getName());
            // The task's sub-sum is shown negated; for example, a sub-sum of 100 appears as -100.
            row.setAttribute("f2",    Utils.formatBigDecimalSumm(task.getSubSumm().negate()) );
            // Flag "1" marks a task created by the contract, and "0" marks one that was not.
            row.setAttribute("f3",    task.isCreateByContract() ? "1" : "0");
        }
    }
}
