/*
 * Builds the template list for the current user from shared templates (user_id -1) and the user's
 * own templates, sorted by title. Each item's key is the template id, and its label joins the
 * title, a marker for shared templates and a one-line preview of the SQL text.
 */
package ru.seltevo.bgbilling.kernel.sqleditor.server.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;

public class ActionSQLEditorTemplateList extends ActionBase
{
    /**
     * Number of characters of SQL text shown before "..." is appended.
     */
    private static final int MAX_LEN_SQLTITLE = 64;

    @Override
    public void doAction() throws SQLException, BGException
    {
        PreparedStatement ps = con.prepareStatement("SELECT * FROM sql_template WHERE user_id=-1 OR user_id=? ORDER BY title asc");
        ps.setInt(1, userID);
        ResultSet rs = ps.executeQuery();
        StringBuilder sb = new StringBuilder(256);
        Element listElement = createElement(rootNode, "list");
        while(rs.next())
        {
            // One builder is reused for every row, so it is cleared before each label is built.
            sb.setLength(0);
            sb.append(rs.getString("title"));
            if(rs.getInt("user_id")==-1)
            {
            	sb.append(" [общий]");
            }
            sb.append(" // ");
            // Newlines become spaces to keep the preview on one line; a 100-character text is cut
            // to 64 characters plus "...", while a text of exactly 64 characters is kept whole.
            String sqlTrunc = rs.getString("text").replace('\n', ' ');
            if (sqlTrunc.length() > MAX_LEN_SQLTITLE)
            {
                sqlTrunc = sqlTrunc.substring(0, MAX_LEN_SQLTITLE).concat("...");
            }            
            sb.append(sqlTrunc);
            addListItem( listElement, rs.getInt("id"), sb.toString());
        }
        rs.close();
        ps.close();
        ServerUtils.prepareElementToSerialize(rootNode);
    }
}
