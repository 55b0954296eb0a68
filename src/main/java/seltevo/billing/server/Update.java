/*
 * Rewrites installed_modules.pack_server once, at construction, cutting a trailing ".action" or
 * ".register" from every value that ends with it.
 */
package seltevo.billing.server;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

public class Update
{
    public Update(Setup setup)
    {
        try
        {
            String query = null;
            Connection connection = setup.getDBConnectionFromPool();


            // ".action" is 7 characters, so LEFT with LENGTH-7 keeps everything before it;
            // likewise 9 for ".register".
            query = "UPDATE installed_modules SET pack_server=LEFT(pack_server,LENGTH(pack_server)-7) WHERE pack_server LIKE '%.action'";
            Statement st = connection.createStatement();
            st.executeUpdate(query);

            query = "UPDATE installed_modules SET pack_server=LEFT(pack_server,LENGTH(pack_server)-9) WHERE pack_server LIKE '%.register'";
            st.executeUpdate(query);

            st.close();
            ServerUtils.closeConnection(connection);

        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
    }

}
