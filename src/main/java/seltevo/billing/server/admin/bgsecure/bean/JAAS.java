package seltevo.billing.server.admin.bgsecure.bean;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.common.ParameterMap;

/**
 * Installs the JAAS login configuration of the server's executers:
 * <ul>
 * <li>"executer" - {@link UserLoginModule} (user table);</li>
 * <li>"executer_ldap" (bgsecure.jaas.ldap=1) - the JDK LdapLoginModule checks the password against
 * LDAP, then {@link UserLoginModule} takes the user of the same login from the user table without
 * checking the password again. Options of the LDAP module come from the keys
 * bgsecure.jaas.ldap.option.&lt;name&gt; (userProvider, authIdentity, userFilter, useSSL, ...).</li>
 * </ul>
 * Other configuration names are looked up in the configuration that was installed before.
 */
public class JAAS
{
	private static final Logger log = Logger.getLogger( JAAS.class );

	public static final String CONFIG_EXECUTER = "executer";
	public static final String CONFIG_EXECUTER_LDAP = "executer_ldap";

	private static final String LDAP_LOGIN_MODULE = "com.sun.security.auth.module.LdapLoginModule";
	private static final String LDAP_OPTION_PREFIX = "bgsecure.jaas.ldap.option.";

	/**
	 * Synchronized, so concurrent calls can't both capture and wrap the same previous
	 * configuration.
	 */
	public static synchronized void init( DefaultServerSetup setup )
	{
		Configuration parent = null;
		try
		{
			// Throws SecurityException when no default configuration can be built; the parent then
			// stays null and only this class's two names resolve.
			parent = Configuration.getConfiguration();
			if( parent instanceof ExecuterConfiguration )
			{
				// On a repeated init the earlier wrapper is unwrapped, so wrappers never nest and
				// the same parent is kept.
				parent = ( (ExecuterConfiguration)parent ).parent;
			}
		}
		catch( SecurityException e )
		{
			// no default configuration
			log.debug( e.getMessage() );
		}

		// The setup options are copied first and storePass is set to "true" after them, so setup
		// cannot switch it off. For example, bgsecure.jaas.ldap.option.userProvider becomes the
		// option userProvider.
		Map<String, String> ldapOptions = new HashMap<String, String>();
		if( setup != null )
		{
			ParameterMap options = setup.sub( LDAP_OPTION_PREFIX );
			for( Map.Entry<String, String> e : options.entrySet() )
			{
				ldapOptions.put( e.getKey(), e.getValue() );
			}
		}
		// the password LDAP accepted is left to the next module; that module then trusts it
		ldapOptions.put( "storePass", "true" );

		Map<String, String> userOptions = new HashMap<String, String>();

		Map<String, String> userAfterLdapOptions = new HashMap<String, String>();
		// After LDAP, UserLoginModule does not check the password again.
		userAfterLdapOptions.put( UserLoginModule.OPTION_PASSWORD_CHECKED, "true" );

		Map<String, AppConfigurationEntry[]> entries = new HashMap<String, AppConfigurationEntry[]>();
		// The LDAP entry is REQUISITE, so an LDAP failure ends the login at once and
		// UserLoginModule never runs. UserLoginModule is REQUIRED, so it must succeed as well.
		entries.put( CONFIG_EXECUTER, new AppConfigurationEntry[] {
			new AppConfigurationEntry( UserLoginModule.class.getName(), LoginModuleControlFlag.REQUIRED, userOptions ) } );
		entries.put( CONFIG_EXECUTER_LDAP, new AppConfigurationEntry[] {
			new AppConfigurationEntry( LDAP_LOGIN_MODULE, LoginModuleControlFlag.REQUISITE, ldapOptions ),
			new AppConfigurationEntry( UserLoginModule.class.getName(), LoginModuleControlFlag.REQUIRED, userAfterLdapOptions ) } );

		// The configuration is installed JVM-wide. It applies to every LoginContext created
		// without an explicit Configuration.
		Configuration.setConfiguration( new ExecuterConfiguration( parent, entries ) );
	}

	private static class ExecuterConfiguration
		extends Configuration
	{
		private final Configuration parent;
		private final Map<String, AppConfigurationEntry[]> entries;

		private ExecuterConfiguration( Configuration parent, Map<String, AppConfigurationEntry[]> entries )
		{
			this.parent = parent;
			this.entries = entries;
		}

		@Override
		public AppConfigurationEntry[] getAppConfigurationEntry( String name )
		{
			// This class's own names win over the parent's. Any other name comes from the parent,
			// or is null when there is none.
			AppConfigurationEntry[] result = entries.get( name );
			if( result == null && parent != null )
			{
				result = parent.getAppConfigurationEntry( name );
			}
			return result;
		}

		@Override
		public void refresh()
		{
			// Only the parent is reloaded. This class's own entries stay fixed until init runs
			// again.
			if( parent != null )
			{
				parent.refresh();
			}
		}
	}
}
