/*
 * Implements a JAAS login module whose state passes from phase to phase: login() reads the
 * credentials, loads and checks the user and sets user and succeeded. commit() turns that user
 * into a UserPrincipal on the subject and sets commitSucceeded. abort() and logout() undo
 * whichever of these steps ran. The expected order is initialize, then login, then commit or
 * abort, and later logout.
 */
package seltevo.billing.server.admin.bgsecure.bean;

import java.security.Principal;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AccountLockedException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.kernel.module.server.bean.UserManager;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.UserCallbackHandler;
import ru.seltevo.common.Utils;

/**
 * Login of a billing user (table user): the login must exist, the user must be enabled
 * (status 0) and the password must equal the stored one or the stored digest of it
 * (Utils.getDigest(password, "cp1251")). On success the subject gets a {@link UserPrincipal}
 * with the user.
 * <p>
 * The name and password come from the callback handler; a {@link UserCallbackHandler} also gives
 * the connection to read the user with, other handlers make the module take a slave connection
 * from the pool. With the option passwordChecked=true (after LdapLoginModule) the password is not
 * compared: only the user row and its status are checked.
 */
public class UserLoginModule
	implements LoginModule
{
	private static final Logger log = Logger.getLogger( UserLoginModule.class );

	/** Option: the password was checked by a module before this one. */
	public static final String OPTION_PASSWORD_CHECKED = "passwordChecked";

	private Subject subject;
	private CallbackHandler callbackHandler;
	private boolean passwordChecked;

	private User user;
	private UserPrincipal principal;
	private boolean succeeded;
	private boolean commitSucceeded;

	@Override
	public void initialize( Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options )
	{
		this.subject = subject;
		this.callbackHandler = callbackHandler;
		// String.valueOf turns a missing option into "null", so only a value reading "true" in any
		// letter case skips the password comparison.
		this.passwordChecked = options != null && "true".equalsIgnoreCase( String.valueOf( options.get( OPTION_PASSWORD_CHECKED ) ) );
	}

	@Override
	public boolean login()
		throws LoginException
	{
		// Clearing the state first means a failed repeat login on the same module leaves no
		// earlier user for commit to publish.
		succeeded = false;
		user = null;

		if( callbackHandler == null )
		{
			throw new LoginException( "No CallbackHandler" );
		}

		NameCallback nameCallback = new NameCallback( "user: " );
		PasswordCallback passwordCallback = new PasswordCallback( "password: ", false );
		try
		{
			callbackHandler.handle( new Callback[] { nameCallback, passwordCallback } );
		}
		catch( UnsupportedCallbackException e )
		{
			throw new LoginException( "Callback not supported: " + e.getCallback() );
		}
		catch( java.io.IOException e )
		{
			throw new LoginException( e.getMessage() );
		}

		String login = nameCallback.getName();
		char[] pswdChars = passwordCallback.getPassword();
		// The password is copied into a String for the comparison, after which the callback's char
		// array is blanked and the callback cleared.
		String password = pswdChars == null ? null : new String( pswdChars );
		if( pswdChars != null )
		{
			Arrays.fill( pswdChars, ' ' );
		}
		passwordCallback.clearPassword();

		// A blank login is rejected before any database access.
		if( Utils.isBlankString( login ) )
		{
			throw new FailedLoginException( "Не указано имя пользователя" );
		}

		User found = loadUser( login );

		if( found == null )
		{
			log.debug( "User not found: " + login );
			throw new FailedLoginException( "Неверное имя пользователя или пароль" );
		}

		// An unknown login and a wrong password give the same message; the status is checked only
		// afterwards, so the lock message appears only once the password has matched or
		// passwordChecked is set.
		if( !passwordChecked && !passwordMatches( found.getPassword(), password ) )
		{
			log.debug( "Wrong password of user: " + login );
			throw new FailedLoginException( "Неверное имя пользователя или пароль" );
		}

		if( found.getStatus() != User.STATUS_ENABLE )
		{
			log.debug( "User is disabled: " + login );
			throw new AccountLockedException( "Пользователь заблокирован" );
		}

		user = found;
		succeeded = true;
		return true;
	}

	private static boolean passwordMatches( String stored, String given )
	{
		// A null stored or given password never matches, so such a user can log in only when
		// passwordChecked is set.
		if( stored == null || given == null )
		{
			return false;
		}
		// The plain comparison is exact; the digest comparison ignores letter case, so a stored
		// digest in either case matches.
		if( stored.equals( given ) )
		{
			return true;
		}
		String digest = Utils.getDigest( given, "cp1251" );
		return digest != null && stored.equalsIgnoreCase( digest );
	}

	private User loadUser( String login )
		throws LoginException
	{
		Connection con = null;
		boolean ownConnection = false;
		// A connection from the handler is used but not closed here; only a pool connection sets
		// ownConnection and is closed in finally, on success and on error alike.
		if( callbackHandler instanceof UserCallbackHandler )
		{
			con = ( (UserCallbackHandler)callbackHandler ).getConnection();
		}
		if( con == null )
		{
			Setup setup = Setup.getSetup();
			if( setup != null )
			{
				con = setup.getDBSlaveConnectionFromPool();
				ownConnection = true;
			}
		}
		if( con == null )
		{
			throw new LoginException( "Нет соединения с базой данных" );
		}

		try
		{
			return new UserManager( con ).getUserByLogin( login );
		}
		catch( Exception e )
		{
			log.error( e.getMessage(), e );
			throw new LoginException( "Ошибка чтения пользователя: " + e.getMessage() );
		}
		finally
		{
			if( ownConnection )
			{
				ServerUtils.closeConnection( con );
			}
		}
	}

	@Override
	public boolean commit()
		throws LoginException
	{
		// Returning false without touching the subject makes commit a no-op for this module when
		// login did not succeed.
		if( !succeeded )
		{
			return false;
		}
		principal = new UserPrincipal( user );
		// contains uses UserPrincipal.equals, which compares user ids, so a principal for the same
		// user id is not added twice.
		if( !subject.getPrincipals().contains( principal ) )
		{
			subject.getPrincipals().add( principal );
		}
		commitSucceeded = true;
		return true;
	}

	@Override
	public boolean abort()
		throws LoginException
	{
		if( !succeeded )
		{
			return false;
		}
		// After a commit, the principal is already on the subject, so logout removes it; before a
		// commit, only the fields need clearing.
		if( commitSucceeded )
		{
			logout();
		}
		else
		{
			succeeded = false;
			user = null;
			principal = null;
		}
		return true;
	}

	@Override
	public boolean logout()
		throws LoginException
	{
		// principal is null when commit never ran, so only the state is reset; logout always
		// returns true.
		if( principal != null )
		{
			subject.getPrincipals().remove( principal );
		}
		succeeded = false;
		commitSucceeded = false;
		user = null;
		principal = null;
		return true;
	}

	/**
	 * Principal of a logged billing user.
	 */
	public static class UserPrincipal
		implements Principal
	{
		private final User user;

		public UserPrincipal( User user )
		{
			this.user = user;
		}

		public User getUser()
		{
			return user;
		}

		@Override
		public String getName()
		{
			return user.getLogin();
		}

		@Override
		public boolean equals( Object obj )
		{
			if( this == obj )
			{
				return true;
			}
			if( !( obj instanceof UserPrincipal ) )
			{
				return false;
			}
			// Equality and hashCode use only the user id; for example, two principals wrapping
			// different User objects with id 5 are equal even if their logins differ.
			return ( (UserPrincipal)obj ).user.getId() == user.getId();
		}

		@Override
		public int hashCode()
		{
			return user.getId();
		}

		@Override
		public String toString()
		{
			return "UserPrincipal[" + user.getId() + ", " + user.getLogin() + "]";
		}
	}
}
