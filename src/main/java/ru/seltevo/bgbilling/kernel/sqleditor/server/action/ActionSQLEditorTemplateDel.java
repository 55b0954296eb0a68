/*
 * Deletes the saved SQL template with the given id; a missing id parameter becomes -1 in the WHERE
 * clause, and no ownership check is made.
 */
package ru.seltevo.bgbilling.kernel.sqleditor.server.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.SQLException;
import java.sql.Statement;

import ru.seltevo.bgbilling.common.BGException;

public class ActionSQLEditorTemplateDel extends ActionBase
{

    @Override
    public void doAction() throws SQLException, BGException
    {
        Statement st = con.createStatement();
        st.executeUpdate("DELETE FROM sql_template WHERE id="+getIntParameter("id", -1));
        st.close();
    }

}
