package seltevo.billing.server.admin.bgsecure.bean;

import java.util.HashMap;

/**
 * Menu restrictions of a user: key - menu id or "menuId.itemId", value - true when the menu
 * (item) is hidden, false when it is explicitly shown; no entry - shown.
 */
public class RestrictionMap
	extends HashMap<String, Boolean>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Returns null for a menu with no entry, which means shown, so callers must not unbox the
	 * result directly.
	 */
	public Boolean get( String menuId )
	{
		return super.get( menuId );
	}
}
