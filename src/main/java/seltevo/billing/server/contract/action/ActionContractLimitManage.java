/*
 * Serves two views of limit management for one contract, chosen by whether the list parameter is
 * present. With list, it returns the limit-move entries from LimitManager between date1 and date2,
 * each with amount, dates and a repayment status text. Without list, log() returns the contract's
 * current block mode and a paged log of block and unblock events. Paging in log() takes its total
 * from a separate COUNT(*) query.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.LimitManager;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;

public class ActionContractLimitManage extends ActionBase
{
   
    @Override
    public void doAction() throws SQLException, BGException
    {
        int cid = getIntParameter("cid", -1);
        
        // Unlike the limit log action, a cid of 0 is rejected here as well.
        if (cid <= 0)
        {
            return;
        }

        // Only the presence of list matters; its value is never read.
        if (getParameter("list") != null)
        {
            Calendar date1 = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
            Calendar date2 = TimeUtils.convertDateToCalendar(getDateParameter("date2"));

            LimitManager lm = new LimitManager(con);

            List<LimitManager.UserLimitMove> moveList = lm.getUserLimitMove(cid, date1, date2);
            
            Element table = createElement(this.rootNode, "table");
            Element data = createElement(table, "data");

            for (LimitManager.UserLimitMove m : moveList)
            {
                Element row = createElement(data, "row");

                row.setAttribute("id", String.valueOf(m.getId()));
                // The amount is wrapped in a BigDecimal so that Utils.formatCost can format it.
                row.setAttribute("summ", Utils.formatCost(new BigDecimal(m.getSumm())));
                row.setAttribute("date1", TimeUtils.formatDate(m.getDate1()));
                row.setAttribute("date2", TimeUtils.formatDate(m.getDate2()));
                // Status 0 reads "не погашено" (not repaid), 1 reads "частично погашено" (partly
                // repaid) and 2 reads "погашено" (repaid). Any other code, for example 3 or -1, is
                // shown as "просрочено" (overdue).
                switch (m.getStatus()) {
                    case (1):
                        row.setAttribute("status", "частично "+"погашено" );
                        break;
                    case (2):
                    	row.setAttribute("status", "погашено");
                        break;
                    case (0):
                    	row.setAttribute("status", "не " + "погашено");
                        break;
                    default:
                    	row.setAttribute("status", "просрочено");
                }
    
            }

            // Returning here keeps the block-mode log out of the list response.
            return;
		}
        log();
    }
    
    /**
     * Binds the inherited cid field, not the local cid that doAction read and checked.
     */
    public void log() throws SQLException {

        Page page = getPage();
        // An order of 1 lists the log oldest first, and any other value lists it newest first.
        int order = getIntParameter("order", 1);

        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        //текущий режим блокировки
        String query = "SELECT mode FROM contract_limit_manage_mode WHERE cid=?";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, cid);
        ResultSet rs = ps.executeQuery();
        // When the contract has no mode row, the mode attribute is left out; when there are
        // several rows, the last one read wins.
        while (rs.next()) {
            table.setAttribute("mode", rs.getString(1));
        }
        rs.close();
        ps.close();
        
        //лог блокировки договорра по ограничению
        query = "SELECT dt, uid, mode FROM log_contract_limit_manage_mode WHERE cid=? "
                + "ORDER BY dt " + (order == 1 ? "ASC " : "DESC ") + "LIMIT ?, ?";

        ps = con.prepareStatement(query);
        ps.setInt(1, cid);
        ps.setInt(2, page.getPageFirstRecordNumber());
        ps.setInt(3, page.getPageSize());

        rs = ps.executeQuery();
        while (rs.next()) {
            Element element = createElement(data, "row");
            element.setAttribute("date", TimeUtils.formatFullDate(rs.getTimestamp(1)));
            User u = UserMap.getUser(rs.getInt(2));
            String user;
            // A user id missing from UserMap is shown as the placeholder "?????" instead of
            // failing.
            if (u != null) {
                user = u.getTitle();
            } else {
                user = "?????";
            }
            element.setAttribute("user", user);
            // Mode 0 is shown as unblocked, and every other value as blocked.
            element.setAttribute("value", rs.getInt(3) == 0 ? "разблокировано" : "заблокировано");
        }

        rs.close();
        ps.close();

        // выборка количества записей для пейжинга
        query = "SELECT COUNT(*) FROM log_contract_limit_manage_mode where cid=? ";
        ps = con.prepareStatement(query);
        ps.setInt(1, cid);
        rs = ps.executeQuery();
        int records = 0;
        while (rs.next()) {
            records = rs.getInt(1);
        }
        rs.close();

        ps.close();

        // The record count must be set before setPageAttribute so that the written page attributes
        // reflect the total.
        page.setRecordCount(records);

        // записываем данные для пейжинга

        setPageAttribute(table, page);
        // allRecord repeats the raw total for the client alongside the page attributes.
        table.setAttribute("allRecord", String.valueOf(records));
    }
    
}
