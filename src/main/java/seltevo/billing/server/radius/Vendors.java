/*
 * Numeric RADIUS vendor codes; BILLING_SYSTEM_VENDOR (-1) keys the two attributes RadiusAttributes
 * builds in code.
 */
package seltevo.billing.server.radius;

/**
 * Radius vendors
 */
public class Vendors
{
	public static final int BILLING_SYSTEM_VENDOR = -1;
	
	public static final int QUINTUM = 6618;
	public static final int CISCO = 9;
	public static final int MICROSOFT = 311;
	public static final int MPD = 12341;
}
