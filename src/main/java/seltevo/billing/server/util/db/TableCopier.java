/*
 * Copies and updates table rows through SQL text assembled from table names, where clauses and
 * ColumnValue literals, on a connection the caller supplies and keeps ownership of. copyRecord
 * first reads the table's column list from a one-row query. It then issues INSERT ... SELECT over
 * the same table, so each matching row is duplicated with chosen columns replaced by fixed values.
 * The two update methods build UPDATE statements, one with a bound string parameter and one with
 * inline literals.
 */
package seltevo.billing.server.util.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;

public class TableCopier 
{
    private static final Logger log = Logger.getLogger( TableCopier.class);
    private Connection con;

    public TableCopier(Connection con)
    {
        super();
        this.con = con;
    }


    /**
     * Returns the key that ServerUtils.lastInsertId reads after the insert. The where text is
     * pasted after WHERE as given, and every row it matches is copied.
     */
    public int copyRecord(String tableName, String where, Map<String, ColumnValue> valuesPairs)
            throws SQLException
    {
        int result = 0;
        PreparedStatement ps;
        PreparedStatement psInsert;
        StringBuilder insertQuery = new StringBuilder(200);
        try
        {
            insertQuery.append("INSERT INTO ");
            insertQuery.append(tableName);
            insertQuery.append(" ( ");

            StringBuilder insertColumns = new StringBuilder(100);
            StringBuilder selectColumns = new StringBuilder(100);

            // Only the metadata is used, so LIMIT 1 keeps the read small, and an empty table still
            // supplies its column names.
            String query = new StringBuilder("SELECT * FROM ").append(tableName).append(" LIMIT 1").toString();
            ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            ResultSetMetaData meta = rs.getMetaData();
            int size = meta.getColumnCount();
            for (int i = 1; i <= size; i++)
            {
                String name = meta.getColumnName(i);
                // The id column is left out unless a value for it is given, so the database
                // assigns the new key. For example, columns id, name and amount with valuesPairs
                // holding amount as Integer 5 give INSERT INTO t ( name,amount ) SELECT name,5
                // FROM t WHERE ...
                if (!name.equals("id") || valuesPairs.containsKey("id"))
                {
                    // INSERT
                    if (insertColumns.length() != 0)
                        insertColumns.append(",");
                    insertColumns.append(name);

                    // SELECT
                    if (selectColumns.length() != 0)
                        selectColumns.append(",");

                    // A column with a ColumnValue gets its rendered literal. Any other column is
                    // selected by its own name, so the copy keeps the source row's value.
                    ColumnValue value = valuesPairs.get(name);
                    if (value != null)
                        selectColumns.append(value.getInsertString());
                    else
                        selectColumns.append(name);
                }
            }

            ps.close();

            insertQuery.append(insertColumns);
            insertQuery.append(" ) SELECT ");
            insertQuery.append(selectColumns);
            insertQuery.append(" FROM ");
            insertQuery.append(tableName);
            insertQuery.append(" WHERE ");
            insertQuery.append(where);

            // Generated keys are requested so the new row's id can be taken from psInsert below.
            psInsert = con.prepareStatement(insertQuery.toString(), Statement.RETURN_GENERATED_KEYS);
            psInsert.executeUpdate();

            result = ServerUtils.lastInsertId(psInsert);

            psInsert.close();

        }
        catch (SQLException e)
        {
            // The failing SQL text is logged beside the message before the exception is rethrown.
            // String.valueOf keeps a null message from failing the append.
            log.error(new StringBuilder(String.valueOf(e.getMessage())).append(" [").append(insertQuery.toString()).append("]").toString());
            throw e;
        }
        return result;
    }


    /**
     * Only the value is bound as a parameter. The table, column and where texts are pasted into
     * the statement as given.
     */
    public void updateColumn(String table, String column, String value, String where)
            throws SQLException
    {
        PreparedStatement psUpdate;
        StringBuilder query = new StringBuilder(100);
        query.append("UPDATE ");
        query.append(table);
        query.append(" SET ");
        query.append(column);
        query.append("=? WHERE ");
        query.append(where);

        psUpdate = con.prepareStatement(query.toString());
        psUpdate.setString(1, value);
        psUpdate.executeUpdate();
        psUpdate.close();
    }


    /**
     * Each entry becomes column=literal from getInsertString, and entries are joined by commas in
     * the map's iteration order.
     */
    public void updateColumns(String table, Map<String, ColumnValue> valuesPairs, String where)
            throws SQLException
    {
        PreparedStatement psUpdate;
        StringBuilder query = new StringBuilder(100);
        query.append("UPDATE ");
        query.append(table);
        query.append(" SET ");
        for (Map.Entry<String, ColumnValue> e : valuesPairs.entrySet())
        {
            query.append(e.getKey()).append("=").append(e.getValue().getInsertString()).append(',');
        }
        // Removes the trailing comma. With an empty map nothing is removed, and no assignments
        // follow SET.
        if (valuesPairs.size() > 0)
            query.setLength(query.length() - 1);
        query.append(" WHERE ");
        query.append(where);
        
        psUpdate = con.prepareStatement(query.toString());
        psUpdate.executeUpdate();
        psUpdate.close();
    }
}
