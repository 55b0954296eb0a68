package ru.seltevo.bgbilling.server.run;

import java.io.FileWriter;
import java.io.IOException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.application.server.Lifecycle;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ModuleConfigModifiedEvent;

/**
 * A Lifecycle bean for the test application: once started it listens for ModuleConfigModifiedEvent (published by
 * the server) and writes "config of module N modified" lines into events.txt of the working folder.
 */
public class EventProbe
	implements Lifecycle
{
	@Override
	public void start()
		throws Exception
	{
		// Registered in start and never removed, since stop does nothing.
		EventProcessor.getInstance().addListener( new EventListener<ModuleConfigModifiedEvent>()
		{
			@Override
			public void notify( ModuleConfigModifiedEvent e, EventListenerContext ctx )
				throws BGException
			{
				// A relative path, so it resolves against the process working folder. Append mode
				// adds a line per event.
				try( FileWriter out = new FileWriter( "events.txt", true ) )
				{
					out.write( "config of module " + e.getModuleId() + " modified\n" );
				}
				catch( IOException ex )
				{
					// notify may only throw BGException, so the IOException is wrapped.
					throw new BGException( ex );
				}
			}
		}, ModuleConfigModifiedEvent.class );
	}

	@Override
	public void stop()
	{
	}
}
