/*
 * Stores and returns per-user layout settings for a client table in user_tables, keyed by user,
 * module and table id. A request either resets the caller's row or saves widths with positions and
 * hidden columns. When neither reset nor width is sent, it reads the settings back into a
 * table_param element. Rows under user id 0 act as shared defaults: saving with as_default writes
 * there, and reading falls back to them.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Ручка сохранения/сброса/извлечения пользовательских настроек на таблицах (ширина колонок/позиции)
 */
public class ActionBGTable extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        String module = getParameter("table_module");
        String table = getParameter("table");

        // Both keys are required, and without either one the request does nothing and returns no
        // element.
        if (module == null || table == null)
            return;

        String width = getParameter("width");
        String positions = getParameter("positions");
        String hiddens = getParameter("hiddens");
        String reset = getParameter("reset");
        boolean asDefault = getBooleanParameter("as_default", false);

        // Reset takes priority over width and removes only the caller's own row, so a shared
        // default under user 0 remains and is picked up on the next read.
        if (reset != null)
        {
            PreparedStatement ps;
            ps = con.prepareStatement("DELETE FROM user_tables WHERE userId=? AND table_module=? AND table_id=?");
            ps.setInt(1, userID);
            ps.setString(2, module);
            ps.setString(3, table);
            ps.executeUpdate();
            ps.close();
        }
        else if (width != null)
        {
            int saveUserId = userID;
            if (asDefault)
                saveUserId = 0;

            // Deleting before inserting makes each save replace the previous row for that user,
            // module and table instead of adding another beside it.
            PreparedStatement ps = con.prepareStatement("DELETE FROM user_tables WHERE userId=? AND table_module=? AND table_id=?");
            ps.setInt(1, saveUserId);
            ps.setString(2, module);
            ps.setString(3, table);
            ps.executeUpdate();
            ps.close();

            ps = con.prepareStatement("INSERT INTO user_tables (userId, table_module, table_id, widths, positions, hiddens) VALUES (?, ?, ?, ?, ?, ?)");
            ps.setInt(1, saveUserId);
            ps.setString(2, module);
            ps.setString(3, table);
            ps.setString(4, width);
            ps.setString(5, positions);
            ps.setString(6, hiddens);
            ps.executeUpdate();
            ps.close();
        }
        else
        {
            PreparedStatement ps = con.prepareStatement("SELECT widths, positions, hiddens FROM user_tables WHERE userId=? AND table_module=? AND table_id=?");
            ps.setInt(1, userID);
            ps.setString(2, module);
            ps.setString(3, table);

            ResultSet rs = ps.executeQuery();

            if (rs.next())
            {
                width = rs.getString(1);
                positions = rs.getString(2);
                hiddens = rs.getString(3);
            }
            rs.close();

            // The fallback also runs when the caller's row exists but all three columns are null,
            // since only the values read are tested.
            if (width == null && positions == null && hiddens == null)
            {
                // general user preference
                ps.setInt(1, 0);
                // Only the user id is rebound, while the module and table bound above stay set, so
                // the same statement is reused for the default row.
                rs = ps.executeQuery();
                if (rs.next())
                {
                    width = rs.getString(1);
                    positions = rs.getString(2);
                    hiddens = rs.getString(3);
                }
                rs.close();

                // If neither the user nor the default has settings, no table_param element is
                // written at all.
                if (width != null || positions != null || hiddens != null)
                {
                    Element param = createElement(rootNode, "table_param");

                    if (width != null)
                        param.setAttribute("width", width);

                    if (positions != null)
                        param.setAttribute("positions", positions);

                    if (hiddens != null)
                        param.setAttribute("hiddens", hiddens);
                }
            }
            else
            {
                Element param = createElement(rootNode, "table_param");

                if (width != null)
                    param.setAttribute("width", width);

                if (positions != null)
                    param.setAttribute("positions", positions);

                if (hiddens != null)
                    param.setAttribute("hiddens", hiddens);
            }
            ps.close();
        }
    }
}
