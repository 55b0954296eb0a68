/*
 * Holds the OK and ERROR status message constants for installer subclasses.
 */
package seltevo.billing.server.installer;

public class InstallerBase
{
	protected static final String MESSAGE_OK = "OK";
	protected static final String MESSAGE_ERROR = "ERROR";
}
