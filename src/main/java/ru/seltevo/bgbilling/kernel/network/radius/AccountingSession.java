package ru.seltevo.bgbilling.kernel.network.radius;

/**
 * A session that the NAS reports through accounting; the NAS inspectors address it by user name.
 */
public interface AccountingSession
{
	/**
	 * The name by which the NAS inspectors address this session.
	 */
	public String getUserName();
}
