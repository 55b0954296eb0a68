/*
 * Stores ActionLogEntry rows in server_current_actions through the AbstractIdDao base, using a
 * connection from the setup's trash pool. getFromRS maps result columns back into entries, and
 * updateImpl writes only inserts. isConnectionActive lets callers check the connection, and
 * closeConnection lets them release it.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.ActionLogEntry;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.model.AbstractIdDao;

public class BGActionLogManager
    extends AbstractIdDao<ActionLogEntry>
{
    private static final String TABLE="server_current_actions";

	public BGActionLogManager()
	{
		// Module id 0 and the table name go to the base DAO along with the pooled connection.
		super(Setup.getSetup().getDBTrashConnectionFromPool(TABLE, Setup.RETURN_FAKE), 0, TABLE);
	}

	public boolean isConnectionActive()
	{
		// Activity is judged by whether the table can be seen through the held connection, so a
		// missing table counts as inactive.
		return ServerUtils.tableExists(con, TABLE);
	}

    @Override
    protected ActionLogEntry getFromRS( ResultSet rs )
        throws SQLException, BGException
    {
        ActionLogEntry entry = new ActionLogEntry();

        entry.setId( rs.getInt( "id" ) );
        entry.setAction( rs.getString( "action" ) );
        entry.setQuery( rs.getString( "query" ) );
        entry.setUserId( rs.getInt( "uid" ) );
        entry.setModuleId( rs.getInt( "mid" ) );
        entry.setModuleTitle( rs.getString( "m_title" ) );

        return entry;
    }

    @Override
    protected void updateImpl( ActionLogEntry object )
        throws BGException, SQLException
    {

        // An entry that already has a positive id is left alone, so existing rows are never
        // updated here.
        if( object.getId() > 0 ) {
            return;
        }

        String query = "INSERT INTO " + tableName;
        query += " (action, query, uid, u_name, m_title, dtime, mid )";
        query += " VALUES(?, ?, ?, ?, ?, ?, ?)";

        PreparedStatement ps = this.con.prepareStatement( query );

        ps.setString( 1, object.getAction() );
        ps.setString( 2, object.getQuery() );
        ps.setInt( 3, object.getUserId() );
        // The user name is looked up by id at write time and stored in the row next to the id.
        ps.setString( 4, UserMap.getUser( object.getUserId() ).getName() );
        ps.setString( 5, object.getModuleTitle() );
        ps.setTimestamp( 6, TimeUtils.convertDateToTimestamp( object.getDatetime() ) );
        ps.setInt( 7, object.getModuleId() );

        ps.executeUpdate();

        // The generated key is read from the same connection right after the insert and written
        // back to the entry. A later call with the same object then returns early.
        object.setId( ServerUtils.lastInsertId( this.con ) );

        ps.close();
    }

    public void closeConnection()
    {
        // Releases the connection that the constructor took from the pool.
        ServerUtils.closeConnection( con );
    }
}
