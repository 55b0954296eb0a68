/*
 * Fetches the stored request text of one log record and returns each line of it as a row element.
 * The table is chosen from the module id and the year and month of the date parameter. It is read
 * over a connection taken from the pool for that table name, and finally closes that connection.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ActionConType;
import seltevo.billing.server.call.action.base.ActionBase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.XMLUtils;

@ActionConType(2)
public class ActionGetRadiusLogInfo extends ActionBase
{
	@Override
	public void doAction() throws SQLException
	{
		int id = getIntParameter("id", -1);
		int mid = getIntParameter("mid", 0);
		Date date = getDateParameter("date", new Date());
		
		String tableName = "log_server_"+mid+"_"+TimeUtils.format(date, "yyyyMM");
		Connection con = setup.getDBTrashOrSlaveConnectionFromPool(tableName);
		try
		{
		    // A month table that does not exist leaves rootNode without rows instead of failing
		    // the query.
		    if (ServerUtils.tableExists(con, tableName))
		    {
				String query = "SELECT requests FROM "+tableName+" WHERE id=?";
		        String row = null;
		        PreparedStatement ps = con.prepareStatement(query);
		        ps.setInt(1, id);
				ResultSet rs = ps.executeQuery();
				while(rs.next())
				{
				    // StringTokenizer skips empty tokens, so consecutive newlines produce no row.
				    StringTokenizer st = new StringTokenizer(rs.getString(1),"\n");
					while(st.hasMoreTokens())
					{
						row = st.nextToken().trim();
				        Element rowNode = createElement(rootNode,"row");
				        XMLUtils.createTextNode(rowNode, row);
					}
				}
		        rs.close();
		        ps.close();
		    }
	    }
	    catch(Exception e)
	    {
	        // Errors are logged and not rethrown, so the caller still receives whatever rows were
	        // built before the failure.
	        log.error(e.getMessage(), e);
	    }
		finally
		{
	        ServerUtils.closeConnection(con);
		}
		
		ServerUtils.prepareElementToSerialize(rootNode);
	}
}
