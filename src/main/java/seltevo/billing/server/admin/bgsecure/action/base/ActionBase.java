package seltevo.billing.server.admin.bgsecure.action.base;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.module.common.bean.BGSAction;
import ru.seltevo.common.Utils;

/**
 * Base of the permission actions (module "admin.bgsecure"). Allowed actions travel as a comma
 * separated list of "mid_aid" markers (mid - module id or "p&lt;plugin id&gt;", aid - action id),
 * the same markers PermissionChecker checks against.
 */
public abstract class ActionBase
	extends seltevo.billing.server.admin.action.base.ActionBase
{
	protected List<BGSAction> stringActionsToList( String actions )
	{
		List<BGSAction> result = new ArrayList<BGSAction>();
		if( actions == null )
		{
			return result;
		}
		for( String marker : actions.split( "," ) )
		{
			marker = marker.trim();
			// lastIndexOf splits at the last '_', so "p12_3" gives mid "p12" and aid 3.
			int pos = marker.lastIndexOf( '_' );
			// Markers with no '_', an empty mid or an empty aid are skipped.
			if( pos <= 0 || pos == marker.length() - 1 )
			{
				continue;
			}
			BGSAction action = new BGSAction();
			action.mid = marker.substring( 0, pos );
			// An aid that is not numeric, or is negative, is skipped.
			action.actionID = Utils.parseInt( marker.substring( pos + 1 ), -1 );
			if( action.actionID >= 0 )
			{
				result.add( action );
			}
		}
		return result;
	}

	protected String actionsListToString( List<BGSAction> actions )
	{
		StringBuilder result = new StringBuilder();
		if( actions != null )
		{
			for( BGSAction action : actions )
			{
				if( result.length() > 0 )
				{
					result.append( ',' );
				}
				// This builds the same "mid_aid" markers that stringActionsToList reads. A null
				// list gives "".
				result.append( action.mid ).append( '_' ).append( action.actionID );
			}
		}
		return result.toString();
	}
}
