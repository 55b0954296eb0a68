package seltevo.billing.server.admin.bgsecure.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSAction;

/**
 * Allowed actions of a group or a user: table &lt;table&gt;(&lt;key&gt;, mid, aid), one row per action
 * (mid - module id or "p&lt;plugin id&gt;", aid - action id of the module's actions list).
 */
abstract class PermitionsManager
{
	private static final Logger log = Logger.getLogger( PermitionsManager.class );

	private final Connection con;
	private final String table;
	private final String key;

	/**
	 * table and key are put into the SQL text, so subclasses pass fixed names only.
	 */
	PermitionsManager( Connection con, String table, String key )
	{
		this.con = con;
		this.table = table;
		this.key = key;
	}

	/**
	 * Allowed actions; an empty list when there are none or they can't be read.
	 */
	List<BGSAction> getActions( int id )
	{
		List<BGSAction> result = new ArrayList<BGSAction>();
		try
		{
			PreparedStatement ps = con.prepareStatement( "SELECT mid, aid FROM " + table + " WHERE " + key + "=?" );
			ps.setInt( 1, id );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				BGSAction action = new BGSAction();
				action.mid = rs.getString( 1 );
				action.actionID = rs.getInt( 2 );
				result.add( action );
			}
			rs.close();
			ps.close();
		}
		catch( SQLException e )
		{
			// A read error is only logged, so the caller sees the same empty list as for an id
			// with no actions.
			log.error( e.getMessage(), e );
		}
		return result;
	}

	/**
	 * Replaces the allowed actions; null or an empty list removes them all.
	 */
	void updateActions( int id, List<BGSAction> actions )
		throws BGException
	{
		try
		{
			// The delete and the inserts are separate statements; whether they act as one step
			// depends on the transaction state of con.
			PreparedStatement ps = con.prepareStatement( "DELETE FROM " + table + " WHERE " + key + "=?" );
			ps.setInt( 1, id );
			ps.executeUpdate();
			ps.close();

			if( actions != null && actions.size() > 0 )
			{
				// INSERT IGNORE lets a row that the table rejects, such as a repeated pair, be
				// skipped instead of failing the whole batch.
				ps = con.prepareStatement( "INSERT IGNORE INTO " + table + " (" + key + ", mid, aid) VALUES (?, ?, ?)" );
				for( BGSAction action : actions )
				{
					// Null elements and actions without mid are dropped without notice.
					if( action == null || action.mid == null )
					{
						continue;
					}
					ps.setInt( 1, id );
					ps.setString( 2, action.mid );
					ps.setInt( 3, action.actionID );
					ps.addBatch();
				}
				ps.executeBatch();
				ps.close();
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}
}
