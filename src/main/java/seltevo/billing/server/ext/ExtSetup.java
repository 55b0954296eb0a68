/*
 * Named server setup whose initLogging configures log4j from log4j_<name>.properties.
 */
package seltevo.billing.server.ext;

import java.io.File;

import org.apache.log4j.PropertyConfigurator;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;

public class ExtSetup extends DefaultServerSetup
{
    protected String name = "";
    
    protected ExtSetup( String name )
    {
        super( name );
        this.name = name;
        loadBundle( data );
    }

	public void initLogging()
	{
        File fl = new File( "log" );
        // Logging is configured only when a log directory exists in the working directory. Its
        // path, ending in a separator, is published as log.dir.path, and the properties file is
        // watched for changes.
        if( fl.exists() && fl.isDirectory() )
        {
        	System.setProperty( "log.dir.path", fl.getAbsolutePath() + File.separator );
            PropertyConfigurator.configureAndWatch( "log4j_" + name + ".properties" );
        }
	}
}
