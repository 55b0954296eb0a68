package seltevo.billing.server.processor.dialup;

import seltevo.billing.server.processor.NASSession;

/**
 * Running session of a dial-up (PPP, VPN, hotspot) login, kept while the NAS reports it as started
 * and not yet stopped.
 */
public class DialUpSessionRealtime
	extends NASSession
{
}
