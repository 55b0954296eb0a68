/*
 * Installation step run with setup, package zip and a parameter, returning a boolean.
 */
package seltevo.billing.server.installer;

import java.io.File;

import ru.seltevo.bgbilling.server.util.Setup;

public interface InstallationCall
{
	public boolean call( Setup setup, File zip, String param );
}
