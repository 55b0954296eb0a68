/*
 * Creates a user or edits an existing one in the user table. A count query first checks that the
 * login is unique among other users, ignoring case, and a clash throws BGMessageException before
 * any write. An edit is written only when userID from the base action is "1" or equals the edited
 * id; otherwise the request ends with no change and no error. The password column changes only
 * when user_pswd is sent.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;

/**
 * изменение параметров пользователя в справочнике user
 *
 */
public class ActionUserUpdate extends ActionBase
{
    public void doAction() throws SQLException, BGException
    {
        String id = getParameter("id");
        String login = getParameter("login");
        String name = getParameter("name");
        String descr = getParameter("descr");
        String pswd = getParameter("user_pswd");
        if( id == null || login == null || name == null || descr == null )
        {
            throw new BGIllegalArgumentException();        	
        }
        
        boolean fl = false;
        // Both sides are upper-cased, the column by upper() and the parameter by toUpperCase, so
        // "Admin" and "admin" clash. An edit excludes its own row, so keeping the same login
        // passes the check.
        String query = "SELECT count(*) FROM user WHERE upper(login)=?";

        if( !"new".equals(id) )
            query += "and id<>?";

        PreparedStatement ps = con.prepareStatement(query);
        ps.setString(1, login.toUpperCase());

        if( !"new".equals(id) )
            ps.setString(2, id);

        ResultSet rs = ps.executeQuery();
        // count(*) yields one row, and fl is set when that count is above zero.
        while( rs.next() )
        {
            if( rs.getInt(1) > 0 )
            {
                fl = true;
            }
        }

        rs.close();
        ps.close();

        if( fl )
        {
            throw new BGMessageException(
                                "Пользователь \"" + login+ "\" - уже существует!");
        }

        if( "new".equals(id) )
        {
            // The dt column is filled by the database's now() at insert time.
            query = "INSERT INTO user ( login, name, descr, pswd, dt ) " +
                    "VALUES ( ?, ?, ?, ?, now() )";

            ps = con.prepareStatement(query);

            ps.setString(1, login);
            ps.setString(2, name);
            ps.setString(3, descr);
            ps.setString(4, pswd);

            ps.executeUpdate();
            ps.close();
        }
        else
        {                
            // userID and id are compared as text. So an edit goes through only for the user with
            // id "1" or for a user editing their own row; anyone else falls through silently.
            if( ("1".equals(userID.toString())) || (id.equals(userID.toString())) )
            {
                // A null pswd selects the second update, which leaves the stored password
                // unchanged.
                if( pswd != null )
                {
            	
                query = "UPDATE user set login=?, name=?, descr=?, pswd=? " +
                        "WHERE id=?";
                ps = con.prepareStatement(query);

                ps.setString(1, login);
                ps.setString(2, name);
                ps.setString(3, descr);
                ps.setString(4, pswd);
                ps.setString(5, id);
                
                ps.executeUpdate();
                ps.close();
                }
                else
                {
                    query = "UPDATE user set login=?, name=?, descr=? WHERE id=?";
                    ps = con.prepareStatement(query);

                    ps.setString(1, login);
                    ps.setString(2, name);
                    ps.setString(3, descr);
                    ps.setString(4, id);

                    ps.executeUpdate();
                    ps.close();
                }
            }                        
        }        
    }
}
