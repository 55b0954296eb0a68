package seltevo.billing.server.admin.bgsecure.bean;

import java.sql.Connection;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSAction;

/**
 * Actions allowed to a user: table bgs_user_action(uid, mid, aid).
 */
public class UserPermitionsManager
	extends PermitionsManager
{
	public UserPermitionsManager( Connection con )
	{
		// Fixed table and key names, as the SQL of PermitionsManager needs.
		super( con, "bgs_user_action", "uid" );
	}

	/**
	 * Allowed actions; an empty list when there are none or they can't be read.
	 */
	public List<BGSAction> getUserActions( int id )
	{
		return getActions( id );
	}

	/**
	 * Replaces the allowed actions; null or an empty list removes them all.
	 */
	public void updateUserActions( int id, List<BGSAction> actions )
		throws BGException
	{
		updateActions( id, actions );
	}
}
