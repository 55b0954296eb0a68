package seltevo.billing.server.admin.bgsecure.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Groups a user belongs to: table bgs_user_group(uid, gid).
 */
public class UserGroupManager
{
	private static final Logger log = Logger.getLogger( UserGroupManager.class );

	private final Connection con;

	public UserGroupManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * Ids of the user's groups; an empty list when there are none or they can't be read.
	 */
	public List<Integer> getUserGroups( int uid )
	{
		List<Integer> result = new ArrayList<Integer>();
		// Without a connection the result is an empty list, not an exception.
		if( con == null )
		{
			return result;
		}
		try
		{
			// The ids come back in ascending gid order.
			PreparedStatement ps = con.prepareStatement( "SELECT gid FROM bgs_user_group WHERE uid=? ORDER BY gid" );
			ps.setInt( 1, uid );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.add( rs.getInt( 1 ) );
			}
			rs.close();
			ps.close();
		}
		catch( SQLException e )
		{
			// A read error is only logged, so it looks the same as a user with no groups.
			log.error( e.getMessage(), e );
		}
		return result;
	}

	/**
	 * Replaces the user's groups; null or an empty list removes the user from all groups.
	 */
	public void updateUserGroups( int uid, List<Integer> groups )
		throws BGException
	{
		try
		{
			// The delete and the inserts are separate statements; their atomicity depends on the
			// caller's transaction on con.
			PreparedStatement ps = con.prepareStatement( "DELETE FROM bgs_user_group WHERE uid=?" );
			ps.setInt( 1, uid );
			ps.executeUpdate();
			ps.close();

			if( groups != null && groups.size() > 0 )
			{
				// INSERT IGNORE keeps a repeated gid in the list from failing the batch.
				ps = con.prepareStatement( "INSERT IGNORE INTO bgs_user_group (uid, gid) VALUES (?, ?)" );
				for( Integer gid : groups )
				{
					// Null group ids are skipped.
					if( gid == null )
					{
						continue;
					}
					ps.setInt( 1, uid );
					ps.setInt( 2, gid );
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
