package seltevo.billing.server.util;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;

/**
 * Base of the settings objects built from a module's configuration and cached by
 * {@link Setup#getConfig(int, Class)}: a subclass reads its values in a public constructor
 * (int mid, ParameterMap moduleSetup, Setup serverSetup), once per module; the cache is dropped
 * when the configuration is reloaded. moduleSetup is null for the kernel (mid 0).
 */
public abstract class Config
{
	/**
	 * The arguments are not stored here. A subclass keeps what it needs and must keep this public
	 * signature.
	 */
	public Config( int mid, ParameterMap moduleSetup, Setup serverSetup )
	{
	}
}
