/*
 * Lists the password change history of one login in module mid, newest first, with the author of
 * each change. All user labels are loaded into a map first, then the uid of each log row is
 * resolved through that map.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.call.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionPasswordLog extends ActionBase
{
    @Override
    public void doAction()
            throws SQLException, BGException
    {
        int lid = getIntParameter("lid", -1);
        int mid = getIntParameter("mid", -1);

        // Both lid and mid are required; otherwise no element is added.
        if (lid < 0 || mid < 0)
            return;

        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        Map<Integer,String> users = new HashMap<Integer,String>();

        // Each label is built in SQL as "login [ name ]", for example "admin [ Admin ]".
        String query = "SELECT id, concat( login, ' [ ', name, ' ]' ) FROM user";
        Statement st = con.createStatement();
        ResultSet rs = st.executeQuery(query);

        while (rs.next())
            users.put(new Integer(rs.getInt(1)), rs.getString(2));
        rs.close();
        st.close();

        query = "SELECT dt, uid FROM log_login_pswd WHERE lid=? AND mid=? ORDER BY dt DESC";

        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, lid);
        ps.setInt(2, mid);

        rs = ps.executeQuery();
        while (rs.next())
        {
            Element element = createElement(data, "row");

            // A uid above 0 takes the user's label from the map, falling back to the "сервер"
            // default when the uid is not in the map. A uid of 0 keeps "сервер". A negative uid
            // becomes "пользователь".
            String user = "сервер";
            if (rs.getInt(2) > 0){
               Integer key = new Integer(rs.getInt(2));
                if (users.containsKey(key))
                    user = users.get(key);
            }
            else if (rs.getInt(2) < 0)
                user = "пользователь";

            element.setAttribute("date_time", TimeUtils.formatFullDate(rs.getTimestamp(1)));
            element.setAttribute("user", user);
            // f0 and f1 repeat date_time and user, so the same values exist under both naming
            // schemes.
            element.setAttribute("f0", element.getAttribute("date_time"));
            element.setAttribute("f1", element.getAttribute("user"));
        }
        rs.close();
        ps.close();
    }
}
