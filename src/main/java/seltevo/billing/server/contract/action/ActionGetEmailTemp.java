/*
 * Returns one page of mailing messages as table rows. Each row holds the message subject, text and
 * the mailing lists it is queued for. The code counts all messages for the pager and loads every
 * list title into a map. Then, for each message on the page, it runs a second query for the
 * message's list ids and joins their titles and ids into comma-separated strings.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Page;

public class ActionGetEmailTemp extends ActionBase
{
    @Override
    public void doAction()
            throws SQLException, BGException
    {
        Page page = getPage();

        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        int records = 0;
        ResultSet rs = null;
        // The total count drives the page metadata and the allRecord attribute, whichever page is
        // shown.
        String query = " SELECT count(*) FROM mail_list_message ";
        PreparedStatement ps = con.prepareStatement(query);
        rs = ps.executeQuery();

        while (rs.next())
            records = rs.getInt(1);
        rs.close();
        ps.close();

        page.setRecordCount(records);

        setPageAttribute(table, page);

        table.setAttribute("allRecord", String.valueOf(records));

        Map<Integer, String> mail=new HashMap<Integer, String>();

        query = "SELECT id, title FROM mail_list";
        ps = con.prepareStatement(query);
        rs = ps.executeQuery();
        // Id 0 gets the fixed "Все рассылки" label before the real titles are added. A mail_list
        // row with id 0 would overwrite it.
        mail.put(new Integer(0), "Все рассылки");
        while (rs.next())
            mail.put(new Integer(rs.getInt("id")), rs.getString("title"));
        rs.close();
        ps.close();

        query = "SELECT eid FROM mail_temp WHERE id=?";
        // Prepared once and re-executed for each message row with a new id.
        PreparedStatement psMail = con.prepareStatement(query);

        // The two placeholders are the offset of the page's first record and the page size.
        query = "SELECT id, subject, text FROM mail_list_message LIMIT ?, ?";        
        ps = con.prepareStatement(query);
        ps.setInt(1, page.getPageFirstRecordNumber());
        ps.setInt(2, page.getPageSize());
        rs = ps.executeQuery();

        while (rs.next())
        {
            Element row = createElement(data, "row");
            row.setAttribute("f0", rs.getString("id"));
            psMail.setInt(1, rs.getInt("id"));

            ResultSet rs1 = psMail.executeQuery();
            StringBuffer delivery = new StringBuffer();
            StringBuffer delivery_id = new StringBuffer();

            while (rs1.next())
            {
                Integer key = new Integer(rs1.getInt("eid"));
                String title = mail.get(key);
                // An eid with no known title still adds an empty title slot, which keeps titles
                // and ids aligned. For example, eids 0 and 9, with 9 unknown, give f2 "Все
                // рассылки," and f4 "0,9".
                delivery.append(title != null ? title : "");
                delivery_id.append(rs1.getString("eid"));
                delivery.append(",");
                delivery_id.append(",");
            }
            rs1.close();

            // Each eid appends one trailing comma to both buffers, so a single non-empty check
            // trims both. A message with no eids leaves both buffers empty.
            if (delivery.length()!=0)
            {
                delivery.setLength(delivery.length() - 1);
                delivery_id.setLength(delivery_id.length() - 1);
            }
            
            row.setAttribute("f1", rs.getString("subject"));
            row.setAttribute("f2", delivery.toString());
            row.setAttribute("f3", rs.getString("text"));
            row.setAttribute("f4", delivery_id.toString());
        }
        psMail.close();
        rs.close();
        ps.close();
    }
}
