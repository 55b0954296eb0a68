package seltevo.billing.server.processor;

/**
 * Reason why a login may not come in; the code is the one stored in the error log of the module
 * (log_error_&lt;mid&gt;_YYYYMM) and shown by the auth error monitor.
 */
public class LoginError
{
	/** Code of the error. */
	protected final int code;

	public LoginError( int code )
	{
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}

	@Override
	public String toString()
	{
		// Only the code is printed; e.g. code 23 gives "LoginError 23".
		return "LoginError " + code;
	}
}
