/*
 * Reacts to server start and shutdown for the demo plugin. On init it reads the greeting from the
 * plugin's setup, defaulting to hello, logs it and publishes it through a static field that
 * DemoServlet reads. Both init and destroy append a line to the marker file when the setup names
 * one.
 */
package ru.seltevo.bgbilling.plugins.demo.server;

import java.io.FileWriter;
import java.io.IOException;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.kernel.plugin.server.inpoint.OnDestroyServer;
import ru.seltevo.bgbilling.kernel.plugin.server.inpoint.OnInitServer;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Event class of the demo plugin: takes "greeting" from its plugin_config on server start and writes
 * "init"/"destroy" lines into the file named by "marker.file".
 */
public class PluginServerListener
	implements OnInitServer, OnDestroyServer
{
	private static final Logger log = Logger.getLogger( PluginServerListener.class );

	/**
	 * Volatile because it is written on the server-start thread and read by servlet request
	 * threads; it stays empty until onInitServer runs.
	 */
	static volatile String greeting = "";

	@Override
	public void onInitServer( Setup setup )
	{
		BGPluginServer plugin = BGPluginManagerServer.getManager_2().getPlugin( "ru.seltevo.bgbilling.plugins.demo" );
		greeting = plugin.getSetup().get( "greeting", "hello" );
		log.info( "Demo plugin " + plugin.getName() + " started: " + greeting );
		mark( plugin, "init " + greeting );
	}

	@Override
	public void onDestroyServer()
	{
		mark( BGPluginManagerServer.getManager_2().getPlugin( "ru.seltevo.bgbilling.plugins.demo" ), "destroy" );
	}

	private static void mark( BGPluginServer plugin, String line )
	{
		// Without marker.file in the setup nothing is written.
		String file = plugin.getSetup().get( "marker.file", null );
		if( file != null )
		{
			// Append mode, so init and destroy lines pile up across restarts; an IO error is only
			// logged.
			try( FileWriter out = new FileWriter( file, true ) )
			{
				out.write( line + "\n" );
			}
			catch( IOException e )
			{
				log.error( e.getMessage(), e );
			}
		}
	}
}
