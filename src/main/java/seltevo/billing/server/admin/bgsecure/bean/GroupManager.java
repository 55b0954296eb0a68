package seltevo.billing.server.admin.bgsecure.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.ListItem;

/**
 * User groups: table bgs_group(id, title, comment, cgr, cgr_mode, pids, opids) and the
 * membership table bgs_user_group(uid, gid).
 */
public class GroupManager
{
	/**
	 * Matches only when the whole text is digits: "12" matches, but "12C" and "" do not.
	 */
	private static final Pattern DIGITS = Pattern.compile( "^\\d+$" );

	/**
	 * The connection is used as given; this class never commits or closes it.
	 */
	private final Connection con;

	public GroupManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * All groups ordered by title; the elements are {@link Group}s.
	 */
	@SuppressWarnings( "unchecked" )
	public <T extends ListItem> List<T> getGroupList()
		throws BGException
	{
		List<Group> result = new ArrayList<Group>();
		try
		{
			PreparedStatement ps = con.prepareStatement( "SELECT * FROM bgs_group ORDER BY title" );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.add( getFromRS( rs ) );
			}
			rs.close();
			ps.close();
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
		// The cast is unchecked. T must be Group or one of its supertypes, or reading an element
		// throws ClassCastException.
		return (List<T>)(List<?>)result;
	}

	/**
	 * Group id - number of users in the group (groups without users are absent).
	 */
	public Map<Integer, Integer> getGroupUserCount()
		throws BGException
	{
		Map<Integer, Integer> result = new HashMap<Integer, Integer>();
		try
		{
			// Groups without members get no entry, so read a missing key as 0.
			PreparedStatement ps = con.prepareStatement( "SELECT gid, COUNT(*) FROM bgs_user_group GROUP BY gid" );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.put( rs.getInt( 1 ), rs.getInt( 2 ) );
			}
			rs.close();
			ps.close();
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
		return result;
	}

	/**
	 * The group or null if there is no such group.
	 */
	public Group getGroupById( int id )
		throws BGException
	{
		Group result = null;
		try
		{
			PreparedStatement ps = con.prepareStatement( "SELECT * FROM bgs_group WHERE id=?" );
			ps.setInt( 1, id );
			ResultSet rs = ps.executeQuery();
			if( rs.next() )
			{
				result = getFromRS( rs );
			}
			rs.close();
			ps.close();
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
		return result;
	}

	/**
	 * Saves title and comment; a group with id 0 is added and gets its new id.
	 */
	public void updateGroup( Group group )
		throws BGException
	{
		try
		{
			PreparedStatement ps;
			// An id above 0 updates the row; 0 or a negative id inserts a new one. Only the title
			// and comment are written here. Permissions are saved through updateGroupPermitions.
			if( group.getId() > 0 )
			{
				ps = con.prepareStatement( "UPDATE bgs_group SET title=?, comment=? WHERE id=?" );
				ps.setString( 1, group.getTitle() );
				// A null comment is stored as "".
				ps.setString( 2, group.getComment() == null ? "" : group.getComment() );
				ps.setInt( 3, group.getId() );
				ps.executeUpdate();
			}
			else
			{
				// A new group starts with mask 0, mode 0 and no parameter rules. INSERT ... SET is
				// MySQL syntax.
				ps = con.prepareStatement( "INSERT INTO bgs_group SET title=?, comment=?, cgr=0, cgr_mode=0, pids='', opids=''",
					Statement.RETURN_GENERATED_KEYS );
				ps.setString( 1, group.getTitle() );
				ps.setString( 2, group.getComment() == null ? "" : group.getComment() );
				ps.executeUpdate();
				ResultSet rs = ps.getGeneratedKeys();
				// When the driver returns no key, the group keeps its old id.
				if( rs.next() )
				{
					group.setId( rs.getInt( 1 ) );
				}
				rs.close();
			}
			ps.close();
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	/**
	 * Deletes the group and its membership links.
	 */
	public void deleteGroup( int id )
		throws BGException
	{
		try
		{
			// Links are deleted before the group. If the second delete fails, the group remains,
			// but without members.
			PreparedStatement ps = con.prepareStatement( "DELETE FROM bgs_user_group WHERE gid=?" );
			ps.setInt( 1, id );
			ps.executeUpdate();
			ps.close();

			ps = con.prepareStatement( "DELETE FROM bgs_group WHERE id=?" );
			ps.setInt( 1, id );
			ps.executeUpdate();
			ps.close();
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	/**
	 * Saves the contract group mask and mode and the contract / object parameter rules of the group.
	 */
	public void updateGroupPermitions( int id, long contractGroups, int contractGroupsMode, List<String> pids, List<String> opids )
		throws BGException
	{
		try
		{
			PreparedStatement ps = con.prepareStatement( "UPDATE bgs_group SET cgr=?, cgr_mode=?, pids=?, opids=? WHERE id=?" );
			ps.setLong( 1, contractGroups );
			ps.setInt( 2, contractGroupsMode );
			// Null lists are stored as "". getFromRS reads these columns back with Utils.toList.
			ps.setString( 3, pids == null ? "" : Utils.toString( pids ) );
			ps.setString( 4, opids == null ? "" : Utils.toString( opids ) );
			// An unknown id changes no row and raises no error.
			ps.setInt( 5, id );
			ps.executeUpdate();
			ps.close();
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	/**
	 * Removes the user from all groups.
	 */
	public void deleteUserGroup( int uid )
		throws BGException
	{
		try
		{
			PreparedStatement ps = con.prepareStatement( "DELETE FROM bgs_user_group WHERE uid=?" );
			ps.setInt( 1, uid );
			ps.executeUpdate();
			ps.close();
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	private Group getFromRS( ResultSet rs )
		throws SQLException
	{
		Group group = new Group();
		group.setId( rs.getInt( "id" ) );
		group.setTitle( rs.getString( "title" ) );
		// A NULL comment column makes the comment null, replacing the "" default.
		group.setComment( rs.getString( "comment" ) );
		group.setContractGroups( rs.getLong( "cgr" ) );
		group.setContractGroupsMode( rs.getInt( "cgr_mode" ) );

		// as for users: a bare parameter id is a contract parameter rule ("<pid>C")
		List<String> pids = Utils.toList( rs.getString( "pids" ) );
		for( int index = 0; index < pids.size(); index++ )
		{
			// For example, "5" becomes "5C", while entries that already have a suffix are kept as
			// they are.
			if( DIGITS.matcher( pids.get( index ) ).matches() )
			{
				pids.set( index, pids.get( index ).concat( "C" ) );
			}
		}
		group.setRuleAccessContractParameter( pids );
		// Object parameter rules are taken as stored, with no suffix added.
		group.setRuleAccessObjectParameter( Utils.toList( rs.getString( "opids" ) ) );
		return group;
	}
}
