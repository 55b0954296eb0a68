/*
 * A process-wide cache of users by id, filled from UserManager by initUserMap and read through
 * static methods. Each initialisation replaces the whole map. Before the first initialisation,
 * getUser returns null while getMap and getNameMap return empty maps.
 */
package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.kernel.module.server.bean.UserManager;

public class UserMap {
	private Map<Integer, User> map = new HashMap<Integer, User>();

	private static UserMap userMap = null;

	private UserMap() {
	}

	public static void initUserMap(Setup setup) {
		if (userMap == null) {
			userMap = new UserMap();
		}
		// The pooled connection is returned even if loading the users throws.
		Connection con = setup.getDBConnectionFromPool();
		try {
			initUserMap(con);
		} finally {
			ServerUtils.closeConnection(con);
		}
	}
	
	public static void initUserMap(Connection con) {
		if (userMap == null) {
			userMap = new UserMap();
		}
		userMap.map = (new UserManager(con)).getUsersMap();
	}

	public static User getUser(Integer id) {
		User result = null;

		if (userMap != null) {
			result = userMap.map.get(id);

			// An unknown id yields a placeholder user whose name contains the id, and this
			// placeholder is not cached.
			if (result == null) {
				result = new User();
				result.setName("??? (" + id + ")");
				result.setTitle("???");
			}
		}

		return result;
	}

	public static Map<Integer, User> getMap() {
		// Read-only view of the current map; it does not follow a later initUserMap, which swaps
		// in a new map.
		return userMap != null ? Collections.unmodifiableMap(userMap.map) : Collections.<Integer, User> emptyMap();
	}

	public static Map<Integer, String> getNameMap() {
		final Map<Integer, String> nameMap = new HashMap<Integer, String>();

		if (userMap != null) {
			for (Map.Entry<Integer, User> entry : userMap.map.entrySet()) {
				nameMap.put(entry.getKey(), entry.getValue().getName());
			}

			return nameMap;
		}

		return nameMap;
	}
}
