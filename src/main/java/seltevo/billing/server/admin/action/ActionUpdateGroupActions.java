/*
 * Replaces the whole set of actions granted to one user group. It deletes the group's
 * user_group_access rows and inserts one row per comma-separated token of actions. A
 * ModulesChangedEvent is published after commit in every case, even when gid or actions is missing
 * and nothing was written.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.StringTokenizer;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.server.event.ModulesChangedEvent;

public class ActionUpdateGroupActions extends ActionBase
{
    /**
     * @see seltevo.billing.server.admin.action.base.ActionBase#doAction()
     */
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        int gid = getIntParameter("gid", -1);
        String actions = getParameter("actions", null);

        // gid must be positive. An empty actions string still clears all access for the group,
        // since the tokenizer then yields no tokens.
        if( gid > 0 && actions != null )
        {

        // удалим все старые действия
        String query = "DELETE FROM user_group_access WHERE gr_code=?";
        PreparedStatement ps = con.prepareStatement(query);

        ps.setInt(1, gid);
        ps.executeUpdate();
        ps.close();

        // добавим действия
        query = "INSERT INTO user_group_access VALUES( ?, ? )";
        ps = con.prepareStatement(query);

        // The group id is bound once and reused for every insert. Tokens are trimmed, so "a, b"
        // inserts "a" and "b".
        ps.setInt(1, gid);

        StringTokenizer st = new StringTokenizer(actions, ",");
        while( st.hasMoreTokens() )
        {
            String actionId = st.nextToken().trim();
            ps.setString(2, actionId);
            ps.executeUpdate();
        }

        ps.close();
        
        }

        context.publishAfterCommit( new ModulesChangedEvent( context.getUserId() ) );
    }
}
