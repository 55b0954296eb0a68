/*
 * Creates or updates a service row from id, title, module id and the isusing flag, then publishes
 * a ServicesChangedEvent after commit. The id "new" inserts a row; any other id updates that row.
 */
package seltevo.billing.server.service.action;

import seltevo.billing.server.service.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.module.server.event.ServicesChangedEvent;

public class ActionUpdateService extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		String id=getParameter("id");
		String title=getParameter("title");
		int mid=getIntParameter("mid",-1);
		boolean isusing = getBooleanParameter("isusing", false);		
		// Unlike the read actions, missing input raises a BGMessageException naming the received
		// values instead of returning silently.
		if(id==null || title==null || mid<0) throw new BGMessageException("id ("+id+") == null || title ("+title+") == null || mid ("+mid+") < 0");
		
		// A blank or whitespace-only title is replaced with a fixed default text; other titles are
		// trimmed, so "  Internet " becomes "Internet".
		title=title.trim().length()==0?"не определенно":title.trim();
		
		if("new".equals(id))
		{
			// INSERT with a SET list is MySQL syntax; the database assigns the new id, which is
			// not returned to the client.
			String query="INSERT INTO service SET title=?, mid=?, isusing=?";
			PreparedStatement ps=con.prepareStatement(query);
			ps.setString(1, title);
			ps.setInt(2, mid);
			ps.setBoolean(3, isusing);
			ps.executeUpdate();
			ps.close();			
		}
		else
		{
			String query="UPDATE service SET title=?, mid=?, isusing=? WHERE id=?";
			PreparedStatement ps=con.prepareStatement(query);
			ps.setString(1, title);
			ps.setInt(2, mid);
			ps.setBoolean(3, isusing);
			ps.setString(4,id);
			ps.executeUpdate();
			ps.close();			
		}
		// Unlike the module configuration actions, this event is published through context rather
		// than EventProcessor.
		context.publishAfterCommit(new ServicesChangedEvent(userID));
	}

}
