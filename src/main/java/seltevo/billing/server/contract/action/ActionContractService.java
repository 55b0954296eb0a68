/*
 * Prepares the editor data for one contract service record. For an existing record named by "id",
 * it copies the sid, dates and comment of that contract_service row into a "service" element.
 * Whenever an id is given, it also appends the service tree of the current module through
 * treeServices, filtered by "onlyUsing".
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionContractService extends ActionBase {

    @Override
    public void doAction() throws SQLException,BGException {
        String id = getParameter("id");
        int onlyUsing = getIntParameter("onlyUsing", 0);
        String query;
        PreparedStatement ps;
        ResultSet rs;
        // Without an "id" parameter nothing is written.
        if(id!=null){
            Element service = createElement(rootNode,"service");
            // "new" skips the database read and leaves the service element without attributes, so
            // only the service tree follows.
            if(!"new".equals(id)){
                query = "SELECT sid, date1, date2, comment FROM contract_service WHERE id=?";
                ps = con.prepareStatement(query);
                // The id is bound as a string; it is not parsed as a number here.
                ps.setString(1, id);
                rs = ps.executeQuery();
                // If several rows matched, later rows overwrite the attributes of earlier ones; no
                // matching row leaves the element bare.
                while(rs.next()){
                    service.setAttribute("sid",rs.getString("sid"));
                    service.setAttribute("date1",TimeUtils.formatDate(rs.getDate("date1")));
                    service.setAttribute("date2",TimeUtils.formatDate(rs.getDate("date2")));
                    service.setAttribute("comment",rs.getString("comment"));
                }
                rs.close();
                ps.close();
            }
            treeServices(mid,onlyUsing);
        }
    }
}
