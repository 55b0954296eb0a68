/*
 * Replaces the child groups of a user group. It deletes every user_group_entry row whose parent is
 * gid, then inserts one row for each comma-separated code in childs. A missing or non-positive
 * gid, or a missing childs, returns before the table is touched.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.StringTokenizer;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Сохраняет дочерние группы
 */
public class ActionUpdateChildGroups extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        int gid = getIntParameter("gid", -1);
        String childs = getParameter("childs");

        if (gid <= 0 || childs == null)
        {
            return;
        }

        // удаляем связи
        String query = "DELETE FROM user_group_entry WHERE parent_gr_code=?";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, gid);
        ps.executeUpdate();
        ps.close();

        // добавляем
        query = "INSERT INTO user_group_entry SET gr_code=?, parent_gr_code=?";
        ps = con.prepareStatement(query);
        // The parent code is bound once at position 2 and stays set across executions. Only the
        // child code at position 1 changes from row to row.
        ps.setInt(2, gid);

        // парсер списка дочерних групп
        StringTokenizer st = new StringTokenizer(childs, ",");
        while (st.hasMoreTokens())
        {
          String childCode = st.nextToken().trim();
          // Tokens are trimmed, so "3, 5" yields children 3 and 5. An empty childs deletes all
          // children and inserts none. A non-numeric token stops the loop with
          // NumberFormatException.
          ps.setInt(1, Integer.parseInt(childCode));
          ps.executeUpdate();
        }

        ps.close();
    }
}
