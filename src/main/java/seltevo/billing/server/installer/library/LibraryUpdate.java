/*
 * Keeps a client's application libraries in step with the server. On the serving side,
 * getLibrariesInfo and getLibraryData describe and read the jars in lib/app. Run as a program,
 * main asks the server for its list and compares it with the local lib/app by name and LibraryInfo
 * equality. It then fetches each differing jar with a second request and saves it into
 * lib.app.update, leaving lib/app itself unchanged.
 */
package seltevo.billing.server.installer.library;

import seltevo.billing.server.installer.event.GetLibrariesInfoEvent;
import seltevo.billing.server.installer.event.GetLibraryEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

public class LibraryUpdate
{
    public static final String LIB_APP_DIR = "lib/app";
    public static final String LIB_APP_UPDATE_DIR = "lib.app.update";

    public static final List<LibraryInfo> getLibrariesInfo()
        throws Exception
    {
        List<LibraryInfo> result = new ArrayList<LibraryInfo>();

        // Relative to the working directory. Only entries whose names end in .jar are described,
        // and subdirectories are not descended into.
        File dir = new File( LIB_APP_DIR );

        for( File file : dir.listFiles() ) {
            if( file.getName().endsWith( ".jar" ) ) {
                MessageDigest md = MessageDigest.getInstance( "MD5" );
                InputStream is = new FileInputStream( file );

                try {
                    is = new DigestInputStream( is, md );
                    Utils.readByBlock( is );
                }
                finally {
                    is.close();
                }

                String digest = Utils.bytesToHexString( md.digest() );

                // Name, length in bytes and hex MD5 make up the record that the update side
                // compares.
                result.add( new LibraryInfo( file.getName(), file.length(), digest ) );
            }
        }

        return result;
    }

    public static final byte[] getLibraryData( String libName )
        throws Exception
    {
        // Names are confined to lib/app, so a request for "../x.jar" fails with
        // IllegalArgumentException instead of reading elsewhere.
        File file = resolveInDir( LIB_APP_DIR, libName );
        return Utils.readByBlock( new FileInputStream( file ) );
    }

    private static File resolveInDir( String dir, String name )
        throws IOException
    {
        File base = new File( dir ).getCanonicalFile();
        File file = new File( base, name ).getCanonicalFile();

        // Both canonical paths are compared, with a trailing separator on the base, so a name that
        // resolves to the directory itself or to a sibling sharing its prefix is refused. Example:
        // "a.jar" passes, while "../app2/a.jar" resolves into lib/app2 and is refused.
        if( !file.getPath().startsWith( base.getPath() + File.separator ) ) {
            throw new IllegalArgumentException( "Invalid library name: " + name );
        }

        return file;
    }

    public static final List<LibraryInfo> getLibrariesForUpdate()
        throws Exception
    {
        List<LibraryInfo> result = new ArrayList<LibraryInfo>();

        GetLibrariesInfoEvent event = new GetLibrariesInfoEvent();

        try {
            event = EventProcessor.getInstance().request( event, 10000L );
        }
        catch( Exception e ) {
            // The message is printed, then the original exception is rethrown, so main ends with
            // status 1.
            System.out.println( "Error requesting BGBillingServer. Check BGBillingServer and system time." );

            throw( e );
        }

        Map<String, LibraryInfo> localLibMap = new HashMap<String, LibraryInfo>();

        for( LibraryInfo info : LibraryUpdate.getLibrariesInfo() ) {
            localLibMap.put( info.getName(), info );
        }

        // only libraries missing locally or differing from the server copy are updated
        for( LibraryInfo info : event.getLibList() ) {
            // Using remove rather than get takes each matched name out of the map. Local jars the
            // server does not list are left in the map and are neither returned nor deleted.
            // Example: a server with a.jar and b.jar and a local copy holding an identical a.jar
            // plus c.jar gives a result of just b.jar.
            LibraryInfo localLib = localLibMap.remove( info.getName() );

            if( localLib != null && info.equals( localLib ) ) {
                continue;
            }

            result.add( info );
        }

        return result;
    }

    public static void main( String[] args )
    {
        try {
            System.out.println( "Starting libraries update. Requesting BGBillingServer lib info." );

            Setup.setSetup( new Setup( System.getProperty( "setup.name" ) ) );

            List<LibraryInfo> libsForUpdate = getLibrariesForUpdate();

            for( LibraryInfo info : libsForUpdate ) {
                System.out.println( "Taking " + info.getName() + "..." );

                GetLibraryEvent getLibEvent = new GetLibraryEvent( info.getName() );
                // One request per library; unlike the list request, no wait limit is passed.
                getLibEvent = EventProcessor.getInstance().request( getLibEvent );

                System.out.println( "OK. Saving to lib.app.update." );
                // The file keeps the server's name and is confined to lib.app.update by
                // resolveInDir; an existing file of that name is overwritten.
                FileOutputStream fos = new FileOutputStream( resolveInDir( LIB_APP_UPDATE_DIR, info.getName() ) );
                fos.write( getLibEvent.getData() );
                fos.close();
            }

            if( libsForUpdate.size() > 0 ) {
                System.out.println( "Update finished. Please restart application." );
            }
            else {
                System.out.println( "Local libraries already synchronized with BGBillingServer." );
            }

            // Blocks until a byte arrives on standard input, then exits with status 0; any
            // exception above ends with status 1 instead.
            System.in.read();
            System.exit( 0 );
        }
        catch( Exception e ) {
            e.printStackTrace();
            System.exit( 1 );
        }
    }
}
