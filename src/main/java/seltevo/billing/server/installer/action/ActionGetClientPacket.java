/*
 * Streams a module's client package to the HTTP response for the module_name request parameter.
 * doAction first looks for a directory of that name under client.jars in the working directory,
 * checks it with isInside, and zips every .jar in it straight into the response output stream. If
 * that directory is absent, lies outside client.jars, or packing throws, it reads the client_zip
 * column of installed_modules for that name and writes the stored bytes unchanged. Nothing is
 * written when the parameter is missing, no row matches, or the stored value is null.
 */
package seltevo.billing.server.installer.action;

import seltevo.billing.server.ActionBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

public class ActionGetClientPacket
    extends ActionBase
{
    public void doAction()
        throws SQLException
    {
        String name = getParameter( "module_name" );

        if( name != null ) {
            boolean packed = false;
            // Relative path, so it resolves against the process working directory.
            File clientJarDir = new File( "client.jars" );

            if( clientJarDir.exists() ) {
                File nameJarDir = new File( clientJarDir, name );

                // isInside rejects names such as "../other" that would climb out of client.jars.
                // It also rejects a name that resolves to client.jars itself.
                if( nameJarDir.exists() && isInside( clientJarDir, nameJarDir ) ) {
                    try {
                        // The servlet response is taken from a request attribute, not passed in.
                        HttpServletResponse response = (HttpServletResponse)request.getAttribute( "response" );
                        ZipOutputStream zipOutputStream = new ZipOutputStream( response.getOutputStream() );

                        // Only names ending in .jar are packed, so subdirectories and other files
                        // are skipped. Each jar keeps its bare file name as the entry name.
                        for( String jarName : nameJarDir.list( new FilenameFilter() {
                            public boolean accept( File dir, String name ) {
                                if( name != null && name.endsWith( ".jar" ) ){
                                    return true;
                                }
                                return false;
                            }
                        } ) ) {
                            ZipEntry zipEntry = new ZipEntry( jarName );
                            // Entries are stamped with the time of the request, not the file's
                            // modification time.
                            zipEntry.setTime( System.currentTimeMillis() );
                            zipOutputStream.putNextEntry( zipEntry );

                            ByteBuffer buffer = ByteBuffer.allocate( 1024 );
                            FileInputStream fileInputStream = new FileInputStream( new File( nameJarDir, jarName ) );
                            FileChannel jarFileChannel = fileInputStream.getChannel();
                            int count;
                            // The buffer is cleared after each write, so every read fills it from
                            // index 0 and the first count bytes of the backing array are exactly
                            // the bytes just read. Example: a 2500-byte jar takes reads of 1024,
                            // 1024 and 452 bytes before -1 ends the loop.
                            while ( ( count = jarFileChannel.read( buffer ) ) != -1) {
                                buffer.flip();
                                zipOutputStream.write( buffer.array(), 0, count );
                                buffer.clear();
                            }
                            jarFileChannel.close();
                            fileInputStream.close();
                            zipOutputStream.closeEntry();
                        }
                        zipOutputStream.flush();
                        zipOutputStream.close();
                        // Set only after the archive closes without an exception; any failure
                        // leaves it false and falls through to the database lookup below.
                        packed = true;
                    }
                    catch( Exception e ) {
                        e.printStackTrace();
                    }
                }
            }

            if( !packed ) {
                String query = "SELECT client_zip FROM installed_modules WHERE name=?";
                PreparedStatement ps = con.prepareStatement( query );
                ps.setString( 1, name );
                ResultSet rs = ps.executeQuery();

                if( rs.next() ) {
                    // The stored value is sent as is, without the zip wrapping used for the
                    // directory case.
                    byte[] data = rs.getBytes( 1 );

                    if( data != null ) {
                        try {
                            HttpServletResponse response = (HttpServletResponse)request.getAttribute( "response" );
                            OutputStream out = response.getOutputStream();
                            out.write( data );
                            out.flush();
                            out.close();
                        }
                        catch( Exception e ) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    private static boolean isInside( File base, File file )
    {
        try {
            // Both paths are canonical, so "..", "." and symlinks are resolved before the
            // comparison. The separator is appended so that a sibling such as client.jars2 does
            // not pass as a prefix match.
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith( basePath );
        }
        catch( IOException e ) {
            // A path that cannot be made canonical counts as outside.
            return false;
        }
    }
}
