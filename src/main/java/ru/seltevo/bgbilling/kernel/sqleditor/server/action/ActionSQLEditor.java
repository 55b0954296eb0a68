/*
 * Runs one SQL statement sent by the client against the main connection, or a pooled slave or
 * trash base chosen by the "base" parameter, and reports the outcome as an XML table under
 * rootNode. A SELECT gets SQL_CALC_FOUND_ROWS, and also the page's limit when it has no LIMIT of
 * its own, so the total row count can be read afterwards and placed in the page attributes. A
 * result set goes into head/data elements or, when "maildest" is given, into a semicolon-separated
 * CSV attachment mailed with the query text. Other statements report their update count, and SQL
 * errors become an Error row.
 */
package ru.seltevo.bgbilling.kernel.sqleditor.server.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.util.MailMsg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;

public class ActionSQLEditor extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        // baseCon starts as the action's own connection, and the finally block closes it only if
        // it was replaced by a pooled one.
        Connection baseCon = con;
        try
        {
            Page page = getPage();
            String clientSqlQuery = getParameter("sql");
            if (Utils.isEmptyString( clientSqlQuery ))
            {
                // An empty or missing sql parameter ends the action with no XML output at all.
                return;
            }
            clientSqlQuery = clientSqlQuery.trim();
            // Lower-cased copy used only for the "select" prefix checks; the original casing is
            // what gets executed, and trimming lets "  SELECT ..." still match.
            String sqlQuery = clientSqlQuery.trim().toLowerCase();
            String base = getParameter("base");
            // A null base or "main" keeps the default connection; anything else must look like
            // "slave@2" or "trash@2", which picks base 2 from the matching pool.
            if (base != null && !base.equals("main"))
            {
                String[] ss = base.split("@");
                // A value with no '@', such as "slave", is rejected before any connection is
                // taken.
                if (ss.length < 2)
                    throw new BGIllegalArgumentException();

                if (ss[0].equals("slave"))
                    baseCon = setup.getSlaveConnectionFromPool(ss[1]);
                else if (ss[0].equals("trash"))
                    baseCon = setup.getTrashConnectionFromPool(ss[1]);
                else
                    throw new BGIllegalArgumentException();
            }
            // head describes columns and page state; data gets one row element per result row.
            Element table = createElement(rootNode, "table");
            Element head = createElement(table, "head");
            Element data = createElement(table, "data");
            // pages becomes true only for a SELECT without its own LIMIT; otherwise the reply is
            // forced to a single page further down.
            boolean pages = false;
            try
            {
                if(sqlQuery.startsWith("select"))
                {
                    // Only the first "select" in any case is rewritten, so "select a from t"
                    // becomes "SELECT SQL_CALC_FOUND_ROWS  a from t", which makes MySQL count the
                    // rows a LIMIT would cut off.
                    clientSqlQuery = clientSqlQuery.replaceFirst("(?i)select", "SELECT SQL_CALC_FOUND_ROWS ");
                    // Matches "limit" followed by one or two numbers, such as "LIMIT 10" or "limit
                    // 20, 10"; a match anywhere in the text, including a subquery, counts as the
                    // user's own limit.
                    if (!Pattern.compile("(?i)limit((,)?\\s*\\d+\\s*){1,2}").matcher(clientSqlQuery).find()) // without limit...
                    {
                        pages = true;
                        // A page size of zero or less adds no limit, so the full result is fetched
                        // even though pages is true.
                        if (page.getPageSize() > 0) // if page is set!
                            clientSqlQuery += page.sqlLimit();
                    }
                }
                Statement statement = baseCon.createStatement();
                // execute rather than executeQuery lets non-SELECT statements run too; the
                // returned flag tells a result set from an update count.
                boolean hasResultSet = statement.execute(clientSqlQuery);
                if(sqlQuery.startsWith("select"))
                {
                    try
                    {
                        // Read right after execute on the same connection, so the found-rows value
                        // belongs to this query; if it cannot be read, 50000 is used as the record
                        // count.
                        page.setRecordCount(ServerUtils.foundRows(baseCon));
                    }
                    catch(SQLException e)
                    {
                        page.setRecordCount(50000);
                    }
                }
                if (hasResultSet)
                {
                  String maildest = getParameter("maildest");
                  // Without a mail destination the rows go into the XML reply; with one they are
                  // mailed and the XML table only gets the page attributes.
                  if (Utils.isBlankString(maildest))
                  {
                    ResultSet rs = statement.getResultSet();
                    ResultSetMetaData meta = rs.getMetaData();
                    int columnCount = meta.getColumnCount();
                    String columns[] = new String[columnCount];
                    for (int i = 0; i < columnCount; i++) {
                        // Columns get the generated names row0, row1, and so on; the database
                        // column name is kept in title, and each data row stores its values under
                        // the same rowN attribute names.
                        columns[i] = "row" + i;
                        createElement(head, columns[i]).setAttribute("title", meta.getColumnName(i + 1));
                    }
                    head.setAttribute("column_count", String.valueOf(columnCount));
                    while (rs.next()) {
                        Element row = createElement(data, "row");
                        for (int i = 0; i < columnCount; i++) {
                            // JDBC columns are 1-based, so array index i reads column i + 1.
                            String value = rs.getString(i + 1);
                            row.setAttribute(columns[i], value);
                        }
                    }
                    rs.close();
                  }
                  else
                  {
                    try
                    {
                      // The whole CSV is built in memory from a 50000-byte starting buffer: a
                      // header line, a blank line, then one CRLF-terminated line per row with
                      // values joined by ';'.
                      final ByteArrayOutputStream baos = new ByteArrayOutputStream(50000);
                      final String charset = "UTF-8";

                      ResultSet rs = statement.getResultSet();
                      ResultSetMetaData meta = rs.getMetaData();
                      int columnCount = meta.getColumnCount();

                      for (int i = 0; i < columnCount; i++) {
                        baos.write(meta.getColumnName(i + 1).getBytes(charset));
                        if (i < columnCount - 1)
                          baos.write(";".getBytes(charset));
                      }
                      baos.write("\r\n\r\n".getBytes(charset));
                      while (rs.next()) {
                        for (int i = 0; i < columnCount; i++) {

                          // A NULL value is written as an empty field, so the row (1, NULL, x)
                          // becomes "1;;x".
                          if (rs.getString(i + 1) != null)
                            baos.write(rs.getString(i + 1).getBytes(charset));

                          if (i < columnCount - 1)
                            baos.write(";".getBytes(charset));
                        }
                        baos.write("\r\n".getBytes(charset));
                      }
                      rs.close();

                      // The body part holds the executed SQL text, including the rewrite and any
                      // added limit, and the second part holds the CSV.
                      final Multipart m = new MimeMultipart();

                      final MimeBodyPart content = new MimeBodyPart();
                      content.setText(clientSqlQuery, charset);
                      m.addBodyPart(content);

                      final MimeBodyPart attach = new MimeBodyPart();
                      m.addBodyPart(attach);

                      // Each call to getInputStream serves a fresh stream over the buffered bytes;
                      // no name or output stream is provided.
                      DataSource ds = new DataSource() {
                        @Override
                        public String getContentType()
                        {
                          return "text/plain";
                        }

                        @Override
                        public InputStream getInputStream()
                            throws IOException
                        {
                          return new ByteArrayInputStream(baos.toByteArray());
                        }

                        @Override
                        public String getName()
                        {
                          return null;
                        }

                        @Override
                        public OutputStream getOutputStream()
                            throws IOException
                        {
                          return null;
                        }
                      };
                      attach.setDataHandler(new DataHandler(ds));
                      // The current time in milliseconds goes into the attachment's file name.
                      attach.setFileName("sql" + System.currentTimeMillis() + ".csv");

                      MailMsg msg = new MailMsg(setup);
                      msg.sendMessage(maildest, "query result", m);

                    }
                    catch(Exception e)
                    {
                      // Any failure while building or sending the mail is printed and replaced by
                      // a message exception for the client.
                      e.printStackTrace();
                      throw new BGMessageException("ошибка отправки");
                    }

                  }
                }
                else
                {
                    // A statement without a result set yields a single Updated column whose one
                    // row holds the update count, for example 3 after an UPDATE that touched three
                    // rows.
                    createElement(head, "Updated");
                    Element row = createElement(data, "row");
                    row.setAttribute("Updated", String.valueOf(statement.getUpdateCount()));
                }
                statement.close();
                if(!pages)
                {
                    // Without paging the reply is shown as page 1 of 1.
                    page.setPageCount(1);
                    page.setPageIndex(1);
                }
                setPageAttribute(head, page);
            }
            catch (SQLException ex)
            {
                // SQL errors from execution or from reading rows become a one-cell Error table
                // instead of propagating; anything already added to head or data stays.
                createElement(head, "Error");
                Element row = createElement(data, "row");
                row.setAttribute("Error", ex.getMessage());
            }
            ServerUtils.prepareElementToSerialize(rootNode);
        }
        finally
        {
            // Only a pooled slave or trash connection is closed here; the action's own con is left
            // open.
            if (baseCon != con)
                ServerUtils.closeConnection(baseCon);
        }
    }
}
