/*
 * Replaces both the direct actions and the group memberships of one user in a single call. The
 * user's rows in user_user_access and user_group_member are each deleted, then refilled from
 * comma-separated lists. Both lists must be present, but either may be empty: an empty string
 * clears that set. A missing list, or a uid of zero or less, skips everything.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.StringTokenizer;

import ru.seltevo.bgbilling.common.BGException;

public class ActionUpdateUserActionsAndGroups
    extends ActionBase
{
    public void doAction() throws SQLException, BGException
    {
        int uid = getIntParameter("uid", -1);
        String actions = getParameter("actions", null);
        String groups = getParameter("groups", null);

        if( uid <= 0 || actions == null || groups == null )
            return;

        String query = "DELETE FROM user_user_access WHERE user_id=?";
        PreparedStatement ps = con.prepareStatement(query);

        ps.setInt(1, uid);
        ps.executeUpdate();
        ps.close();

        // добавим выбранные действия
        query = "INSERT INTO user_user_access VALUES ( ?, ? )";
        ps = con.prepareStatement(query);

        // uid is bound once and kept for each insert. The INSERT has no column list, so values
        // follow the table's column order, with the user id first.
        ps.setInt(1, uid);
        StringTokenizer st = new StringTokenizer(actions, ",");

        while( st.hasMoreTokens() )
        {
            String actionId = st.nextToken().trim();
            ps.setString(2, actionId);
            ps.executeUpdate();
        }

        ps.close();

        // удалим старые группы
        query = "DELETE FROM user_group_member WHERE user_id=?";
        ps = con.prepareStatement(query);

        ps.setInt( 1, uid );
        ps.executeUpdate();
        ps.close();

        // добавим выбранные группы действий
        query = "INSERT INTO user_group_member VALUES ( ?, ? )";
        ps = con.prepareStatement(query);

        ps.setInt( 1, uid );
        // Group tokens are trimmed, so "2, 5" inserts groups "2" and "5".
        st = new StringTokenizer( groups, "," );

        while( st.hasMoreTokens() )
        {
            String groupId = st.nextToken().trim();

            ps.setString( 2, groupId );
            ps.executeUpdate();
        }

        ps.close();
    }
}
