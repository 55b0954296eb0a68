/*
 * Adds or renames one entry in the value list of list parameter pid, stored in
 * contract_parameter_type_7_values. When flag is set, it then points parameter records at that
 * entry. Every contract_parameter_type_7 row for pid whose custom_value equals the given
 * customValue gets val set to the entry id and custom_value emptied.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Модификация списка одного списочного параметра с типом = 7 (список со значением)
 */
public class ActionUpdateListValue
    extends ActionBase
{
    public void doAction()
        throws SQLException, BGException
    {
        String id = getParameter("id");
        boolean flag = getBooleanParameter("flag", false);

        // pid defaults to 1. A null id, a pid of zero or less, or an empty title ends the action
        // without writing.
        int pid = getIntParameter("pid", 1);
        String title = getParameter("title");
        String customValue = getParameter("customValue", null);

        if( id == null || pid <= 0 || title == null || title.length() <= 0 )
            return;

        String query = null;
        PreparedStatement ps = null;

        if( id.equals("new") )
        {
            // в справочнике - вставка новой записи:
            query = "INSERT INTO contract_parameter_type_7_values ( pid, title ) VALUES (?, ?)";
            ps = con.prepareStatement(query);

            ps.setInt(1, pid);
            ps.setString(2, title);
            ps.executeUpdate();

            // The new entry's id is read back with ServerUtils.lastInsertId on the same
            // connection, so this call must follow the insert directly.
            id = String.valueOf( ServerUtils.lastInsertId( con ) );
        }
        else
        {
            // в справочнике - обновление уже существующей записи:
            query = "UPDATE contract_parameter_type_7_values SET title=? WHERE id=?";
            ps = con.prepareStatement(query);
            ps.setString(1, title);
            ps.setString(2, id);
            ps.executeUpdate();
        }

        // установка ID справочника как значение для объектов параметров
        if( flag )
        {
            // After the update, custom_value is empty on the matched rows, so a later call with
            // the same customValue no longer finds them.
            query = "UPDATE contract_parameter_type_7 SET val=?, custom_value=? WHERE pid=? AND custom_value=?";
            // The earlier statement is closed before ps is replaced. The close at the end covers
            // the path where flag is false.
            ps.close();
            ps = con.prepareStatement(query);
            ps.setString(1, id);
            ps.setString(2, "");
            ps.setInt(3, pid);
            ps.setString(4, customValue);
            ps.executeUpdate();
        }

        if( ps != null )
            ps.close();
    }
}
