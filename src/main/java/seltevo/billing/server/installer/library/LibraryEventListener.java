/*
 * Answers the two library events on the side that holds the libraries. Constructing it registers
 * one listener per event type with the shared EventProcessor. A GetLibrariesInfoEvent receives the
 * name, size and MD5 of each jar in lib/app, and a GetLibraryEvent receives the bytes of the jar
 * it names. Both listeners delegate to LibraryUpdate.
 */
package seltevo.billing.server.installer.library;

import seltevo.billing.server.installer.event.GetLibrariesInfoEvent;
import seltevo.billing.server.installer.event.GetLibraryEvent;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;

public class LibraryEventListener
{
    private static final Logger log = Logger.getLogger( LibraryEventListener.class );

    public LibraryEventListener()
        throws Exception
    {
        EventProcessor eventProcessor = EventProcessor.getInstance();

        eventProcessor.addListener( new EventListener<GetLibrariesInfoEvent>()
        {
            @Override
            public void notify( GetLibrariesInfoEvent e, EventListenerContext ctx )
                throws BGException
                {
                    // Failures are logged and swallowed, so the event keeps whatever list it
                    // arrived with.
                    try {
                        e.setLibList( LibraryUpdate.getLibrariesInfo() );
                    }
                    catch( Exception ex ) {
                        log.error( ex.getMessage(), ex );
                    }
                }
        }, GetLibrariesInfoEvent.class );

        eventProcessor.addListener( new EventListener<GetLibraryEvent>()
        {
            @Override
            public void notify( GetLibraryEvent e, EventListenerContext ctx )
                throws BGException
                {
                    try {
                        // A name that resolves outside lib/app, or a file that cannot be read, is
                        // only logged here, and data stays null for the requester.
                        e.setData( LibraryUpdate.getLibraryData( e.getLibName() ) );
                    }
                    catch( Exception ex ) {
                        log.error( ex.getMessage(), ex );
                    }
                }
        }, GetLibraryEvent.class );
    }
}
