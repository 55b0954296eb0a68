package seltevo.billing.server.admin.bgsecure.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Restrictions of the client's menu: tables bgs_group_menu(gid, menu_id, hide) and
 * bgs_user_menu(uid, menu_id, hide). menu_id is a menu id or "menuId.itemId".
 */
public class MenuRestrictManager
{
	/**
	 * The connection belongs to the caller: nothing here closes, commits or rolls it back.
	 */
	private final Connection con;

	public MenuRestrictManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * Restrictions in force for the user. The user's own entry decides; otherwise the entries of
	 * the user's groups are merged: a group that shows the menu explicitly wins over groups that
	 * hide it.
	 */
	public RestrictionMap getMenuAccessListForUser( int uid )
		throws BGException
	{
		// User entries are put after the merged group entries, so a user's own row always wins
		// over any group.
		RestrictionMap result = new RestrictionMap();
		try
		{
			Map<String, Boolean> groups = new HashMap<String, Boolean>();
			PreparedStatement ps = con.prepareStatement( "SELECT m.menu_id, m.hide FROM bgs_group_menu AS m"
				+ " INNER JOIN bgs_user_group AS ug ON ug.gid=m.gid WHERE ug.uid=?" );
			ps.setInt( 1, uid );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				String menuId = rs.getString( 1 );
				// Any positive hide value counts as hidden; 0 or below counts as shown.
				boolean hide = rs.getInt( 2 ) > 0;
				Boolean prev = groups.get( menuId );
				// A menu stays hidden only while every group that lists it hides it. For example,
				// group A hide=1 and group B hide=0 give false, so the menu is shown.
				groups.put( menuId, prev == null ? hide : ( prev && hide ) );
			}
			rs.close();
			ps.close();
			result.putAll( groups );

			ps = con.prepareStatement( "SELECT menu_id, hide FROM bgs_user_menu WHERE uid=?" );
			ps.setInt( 1, uid );
			rs = ps.executeQuery();
			while( rs.next() )
			{
				result.put( rs.getString( 1 ), rs.getInt( 2 ) > 0 );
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
	 * Restrictions of the group ordered by menu id: menu id - hidden.
	 */
	public Map<String, Boolean> getMenuRestrictionsForGroup( int gid )
		throws BGException
	{
		// A TreeMap orders the menu ids as strings, so "10" sorts before "2".
		Map<String, Boolean> result = new TreeMap<String, Boolean>();
		try
		{
			PreparedStatement ps = con.prepareStatement( "SELECT menu_id, hide FROM bgs_group_menu WHERE gid=?" );
			ps.setInt( 1, gid );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.put( rs.getString( 1 ), rs.getInt( 2 ) > 0 );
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
	 * Adds (or replaces) the group's restriction of a menu.
	 */
	public void addGroupMenuRestriction( int gid, String menuId, boolean hide )
		throws BGException
	{
		try
		{
			// hide is stored as 1 or 0, matching the "> 0" test the readers use.
			PreparedStatement ps = con.prepareStatement( "REPLACE INTO bgs_group_menu (gid, menu_id, hide) VALUES (?, ?, ?)" );
			ps.setInt( 1, gid );
			ps.setString( 2, menuId );
			ps.setInt( 3, hide ? 1 : 0 );
			ps.executeUpdate();
			ps.close();
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	public void deleteGroupMenuRestriction( int gid, String menuId )
		throws BGException
	{
		delete( "bgs_group_menu", "gid", gid, menuId );
	}

	public void deleteUserMenuRestriction( int uid, String menuId )
		throws BGException
	{
		delete( "bgs_user_menu", "uid", uid, menuId );
	}

	/**
	 * table and idColumn go into the SQL text, so only fixed names may be passed; the id and menu
	 * id are bound.
	 */
	private void delete( String table, String idColumn, int id, String menuId )
		throws BGException
	{
		try
		{
			PreparedStatement ps = con.prepareStatement( "DELETE FROM " + table + " WHERE " + idColumn + "=? AND menu_id=?" );
			ps.setInt( 1, id );
			ps.setString( 2, menuId );
			ps.executeUpdate();
			ps.close();
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}
}
