/*
 * Saves a template keyed by title and owner: it first updates the text of a row with the same
 * title and user_id, and inserts a new row only if that update touched none. The all flag stores
 * the template as shared (user_id -1) instead of under the current user.
 */
package ru.seltevo.bgbilling.kernel.sqleditor.server.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;

public class ActionSQLEditorTemplateSave extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        boolean all = getBooleanParameter("all", false);
        String title = getParameter("title");
        String text = getParameter("text");
        String query = "UPDATE sql_template SET text=? WHERE title=? AND user_id=?";
        PreparedStatement ps = con.prepareStatement(query);
        int index = 1;
        ps.setString(index++, text);
        ps.setString(index++, title);
        ps.setInt(index++, all ? -1 : userID);
        // An update count of 0 means no row has this title and owner yet, so saving the same title
        // twice overwrites the text instead of adding a second row.
        if (ps.executeUpdate()==0)
        {
            ps.close();
            // MySQL's INSERT ... SET form, bound in the same order as the update: text, title,
            // owner.
            query = "INSERT sql_template SET text=?, title=?, user_id=?";
            ps = con.prepareStatement(query);
            index = 1;
            ps.setString(index++, text);
            ps.setString(index++, title);
            ps.setInt(index++, all ? -1 : userID);
            ps.executeUpdate();
        }        
        ps.close();
    }
}
