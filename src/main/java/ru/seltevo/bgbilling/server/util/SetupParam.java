/*
 * Reads the application name from the app.name system property (default UNDEF), and the app and
 * module ids from a ParameterMap, each defaulting to 0.
 */
package ru.seltevo.bgbilling.server.util;

import ru.seltevo.common.ParameterMap;

public class SetupParam {

	public static final String getApplicationName() {
		return System.getProperty("app.name", "UNDEF");
	}

	public static final int getApplicationId(ParameterMap setup) {
		return setup.getInt("app.id", 0);
	}

	public static final int getModuleId(ParameterMap setup) {
		return setup.getInt("moduleId", 0);
	}
}
