package ru.seltevo.bgbilling.server.util;

import java.io.IOException;
import java.sql.Connection;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * JAAS callback handler for the user login: gives the login modules the login and password, and
 * the database connection the user is checked with ({@link #getConnection()}).
 */
public class UserCallbackHandler
	implements CallbackHandler
{
	private final String user;
	/**
	 * The caller's array itself is kept, not a copy.
	 */
	private final char[] pswd;
	private final Connection connection;

	public UserCallbackHandler( String user, char[] pswd, Connection con )
	{
		this.user = user;
		this.pswd = pswd;
		this.connection = con;
	}

	@Override
	public void handle( Callback[] callbacks )
		throws IOException, UnsupportedCallbackException
	{
		for( Callback callback : callbacks )
		{
			if( callback instanceof NameCallback )
			{
				( (NameCallback)callback ).setName( user );
			}
			else if( callback instanceof PasswordCallback )
			{
				( (PasswordCallback)callback ).setPassword( pswd );
			}
			else
			{
				// Any callback but name or password stops handling here; callbacks after it in the
				// array are left unanswered.
				throw new UnsupportedCallbackException( callback, "Unsupported callback" );
			}
		}
	}

	/**
	 * @return connection to check the user with
	 */
	public Connection getConnection()
	{
		// The handler never closes the connection; that stays with whoever created it.
		return connection;
	}
}
