/*
 * Runs an arbitrary query on a pooled connection and returns its rows as children of a new DOM
 * element.
 */
package seltevo.billing.server.util.exslt;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.XMLUtils;

/**
 * Выполнение запросов в DB с произвольным результатом и сохранение результата в DOM.
 * 
 */
public class SQLQuery
{
    private static final Logger logger = Logger.getLogger(SQLQuery.class);

    private Setup setup;

    public SQLQuery()
    {
        this.setup = Setup.getSetup();
    }

    /**
     * Creates a fresh document whose root is a data element and fills it through
     * ServerUtils.resultSetToXML with elements named row. Any error is logged with the query text
     * and is not rethrown. The root is still returned, holding whatever was added before the
     * failure. The result is null only if the root itself could not be created.
     */
    public Element select(String query)
    {
        Element result = null;
        Document doc = XMLUtils.newDocument();
        Connection con = setup.getDBConnectionFromPool();
        try
        {
            result = doc.createElement("data");
            doc.appendChild(result);

            Statement st = con.createStatement();
            ResultSet rs = st.executeQuery(query);
            ServerUtils.resultSetToXML(rs, result, "row");

            rs.close();
            st.close();
        }
        catch (Exception e)
        {
            logger.error(new StringBuilder("Error on query: ").append(query).append(" ").append(e.getMessage()).toString(), e);
        }
        finally
        {
            // The pooled connection is handed back in every case, including after an error.
            ServerUtils.closeConnection(con);
        }
        return result;
    }
}
