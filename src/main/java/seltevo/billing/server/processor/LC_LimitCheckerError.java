package seltevo.billing.server.processor;

/**
 * Error found by the login limit checker ({@link LC_LimitChecker}): 21 sessions limit, 22 phone,
 * 23 time, 24 service limit, 25 run-time limit, 26 access blocked, 27 calling phone.
 */
public class LC_LimitCheckerError
	extends LoginError
{
	/**
	 * The code is passed to LoginError unchanged; nothing here checks that it lies in 21 - 27.
	 */
	public LC_LimitCheckerError( int code )
	{
		super( code );
	}
}
