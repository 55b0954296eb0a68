package seltevo.billing.server.admin.reports;

import seltevo.billing.server.util.Config;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;

/**
 * Report settings of the kernel: reports.cache=0 turns the caching of compiled reports and of
 * "java" report fillers off (default on).
 */
public class BGReportConf
	extends Config
{
	public boolean cache;

	public BGReportConf( int mid, ParameterMap moduleSetup, Setup serverSetup )
	{
		super( mid, moduleSetup, serverSetup );
		// Module settings take precedence over server settings. With neither, caching stays on.
		ParameterMap setup = moduleSetup != null ? moduleSetup : serverSetup;
		// Only exactly "0" turns caching off.
		this.cache = setup == null || !"0".equals( setup.get( "reports.cache", "1" ) );
	}
}
