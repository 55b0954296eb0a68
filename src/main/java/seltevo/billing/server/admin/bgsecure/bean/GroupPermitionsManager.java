package seltevo.billing.server.admin.bgsecure.bean;

import java.sql.Connection;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSAction;

/**
 * Actions allowed to a user group: table bgs_group_action(gid, mid, aid).
 */
public class GroupPermitionsManager
	extends PermitionsManager
{
	public GroupPermitionsManager( Connection con )
	{
		// Table and id column for the inherited reads and writes: rows of bgs_group_action keyed
		// by gid.
		super( con, "bgs_group_action", "gid" );
	}

	/**
	 * Allowed actions; an empty list when there are none or they can't be read.
	 */
	public List<BGSAction> getGroupActions( int id )
	{
		return getActions( id );
	}

	/**
	 * Replaces the allowed actions; null or an empty list removes them all.
	 */
	public void updateGroupActions( int id, List<BGSAction> actions )
		throws BGException
	{
		updateActions( id, actions );
	}
}
