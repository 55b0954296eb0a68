package seltevo.billing.common;

import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Версия модуля (сервера, модуля, плагина).
 * <p>
 * Read from the class path resource ru/seltevo/bgbilling/properties/&lt;name&gt;.properties with the keys
 * name, version, build.number, build.time. Values that are missing are empty strings, never null.
 */
public class VersionInfo
{
	private static final Logger log = Logger.getLogger( VersionInfo.class );

	public static final String RESOURCE_PATH = "ru/seltevo/bgbilling/properties/";

	private String moduleName = "";
	private String version = "";
	private String buildNumber = "";
	private String buildTime = "";

	public VersionInfo()
	{
	}

	/**
	 * @return version of the module; without its properties resource only the name is set (never null)
	 */
	public static VersionInfo getVersionInfo( String moduleName )
	{
		VersionInfo result = new VersionInfo();
		result.moduleName = moduleName != null ? moduleName : "";

		// The context class loader is tried first, so a resource on the thread's class path is
		// found even when this class comes from another loader. This class's loader is used only
		// when the thread has none.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if( loader == null )
		{
			loader = VersionInfo.class.getClassLoader();
		}
		InputStream in = loader.getResourceAsStream( RESOURCE_PATH + moduleName + ".properties" );
		if( in != null )
		{
			try
			{
				Properties properties = new Properties();
				properties.load( in );
				result.setProperties( properties );
			}
			catch( Exception e )
			{
				// A resource that can't be read is only logged. The result still carries the
				// module name, and the version fields stay empty.
				log.error( "Error reading version of " + moduleName + ": " + e.getMessage(), e );
			}
			finally
			{
				try
				{
					in.close();
				}
				catch( Exception e )
				{
				}
			}
		}
		return result;
	}

	/**
	 * The properties' own "name" wins over the requested one, which stays when the key is absent.
	 * Every value is trimmed, so " 5.2 " is stored as "5.2".
	 */
	public void setProperties( Properties properties )
	{
		moduleName = properties.getProperty( "name", moduleName ).trim();
		version = properties.getProperty( "version", "" ).trim();
		buildNumber = properties.getProperty( "build.number", "" ).trim();
		buildTime = properties.getProperty( "build.time", "" ).trim();
	}

	public String getModuleName()
	{
		return moduleName;
	}

	public String getVersion()
	{
		return version;
	}

	public String getBuildNumber()
	{
		return buildNumber;
	}

	public String getBuildTime()
	{
		return buildTime;
	}

	/**
	 * @return e.g. "5.2 build 1234 (2024-03-01 12:00)"; only the parts that are known
	 */
	public String getVersionString()
	{
		// With version "5.2" and neither build number nor time, the result is just "5.2".
		StringBuilder sb = new StringBuilder( version );
		if( buildNumber.length() > 0 )
		{
			sb.append( " build " ).append( buildNumber );
		}
		if( buildTime.length() > 0 )
		{
			sb.append( " (" ).append( buildTime ).append( ")" );
		}
		return sb.toString();
	}
}
