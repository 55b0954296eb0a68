/*
 * Runs in its own thread and fetches one hour's zipped data file from an FTP source into a local
 * temp directory. run parses the source's host string and connects in passive binary mode. It then
 * enters the source folder and the FileInfo's yyyy/MM directory and looks up dd_HH.zip to record
 * its size and time in the FileInfo. The file is downloaded only when FileInfo.needLoadFile allows
 * it. The inherited load flag becomes true only after a completed download, and errors are logged,
 * not thrown.
 */
package seltevo.billing.server.load;

import seltevo.billing.server.load.bean.Source;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.util.Date;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import ru.seltevo.common.Utils;

public class FTPLoader extends Loader
{
    public FTPLoader( int taskId, Source source, FileInfo fileInfo, String tempDirPath)
    {
        super( taskId, source, fileInfo, tempDirPath);
    }

    @Override
    public void run()
    {
    	logger.info( taskId+" Load data FROM ftp://"+source.getHostOrDir()+fileInfo.getPath( "/")+"/"+fileInfo.getFileName());
    	
        String host = source.getHostOrDir();
        if( host == null)
            host = "";

        host = host.trim();

        String fileName = fileInfo.getFileName()+".zip";
        
        try
        {
            FTPClient ftp = new FTPClient();

            String folder = null;

            // The host string has the form host[:port][/folder]; e.g. "srv:2121/in" gives folder
            // "/in", then port 2121 and host "srv". A '/' at position 0 is not split off, so the
            // whole string stays as the host.
            int pos = host.indexOf( '/');
            if( pos > 0)
            {
                folder = host.substring( pos);
                host = host.substring( 0, pos);
            }

            if( "".equals( host))
                throw new Exception( "Host = \""+host+"\" [ sourceId = "+getSourceId()+" ]");

            logger.info( taskId+" Connect to host: "+host);

            pos = host.indexOf( ':');
            if( pos > 0)
            {
                // 21, the standard FTP port, is passed as the second argument of parseInt for the
                // port part.
                int port = Utils.parseInt( host.substring( pos+1), 21);

                host = host.substring( 0, pos);

                ftp.setDefaultPort( port);
            }

            ftp.connect( host);

            String user = source.getUser();
            if( user == null)
                user = "";

            String pswd = source.getPswd();
            if( pswd == null)
                pswd = "";

            ftp.login( user, pswd);

            ftp.enterLocalPassiveMode();

            ftp.setFileType( FTP.BINARY_FILE_TYPE);

            if( folder != null)
                ftp.cwd( folder);

            // Entered relative to the folder, so the remote directory is folder/yyyy/MM.
            ftp.cwd( fileInfo.getPath( "/"));

            try
            {
                // When the file is not listed, the FileInfo keeps its earlier values (initially
                // -1), so needLoadFile refuses the download; a listing error forces both values to
                // -1.
                FTPFile ftpfile = getFTPFile( ftp, fileName);
                if( ftpfile != null)
                {
                    fileInfo.setSourceSize( ftpfile.getSize());
                    Date date = ftpfile.getTimestamp().getTime();
                    if( date != null)
                        fileInfo.setSourceTime( date.getTime());
                }
            }
            catch( IOException ftpError)
            {
				logger.error(taskId+ " FtpError: "+fileName);
                fileInfo.setSourceSize( -1);
                fileInfo.setSourceTime( -1);
            }

            if( fileInfo.needLoadFile())
            {
            	logger.info(taskId+ " Set to load "+fileName);

                FileOutputStream fos = null;

                try
                {
                    String fs = System.getProperty( "file.separator");
                    if( !tempDirPath.endsWith( fs))
                        tempDirPath += fs;

                    // The local name joins the source id and the full yyyy_MM_dd_HH stamp, so
                    // files of different sources and hours in one temp directory get distinct
                    // names.
                    String localFile = tempDirPath+getSourceId()+"_"+fileInfo.getLocalFileName()+".zip";

                    fos = new FileOutputStream( localFile);
                    // retrieveFile reports failure by returning false; this is turned into an
                    // exception so the catch below logs it and load stays false.
                    if( !ftp.retrieveFile( fileInfo.getFileName()+".zip", fos))
                        throw new IOException( "Retrieve failed: "+ftp.getReplyString());

                    fileInfo.setFile( new File( localFile));

                    load = true;
                }
                catch( Exception e)
                {
                    logger.error( taskId+" Error load file - "+fileInfo.getFileName()
                                     +" [ "+e.getMessage()+" ]");
                }
                finally
                {
                    // Closes the local stream on success and on failure alike.
                    if( fos != null)
                        try{ fos.close();} catch( IOException e){}
                }
            }
            else
                logger.info( taskId+" no need load..");

            ftp.disconnect();

            logger.info( taskId+" Disconnect from host: "+host);
        }
        catch( Exception e)
        {
            if( logger != null)
                logger.error( taskId+" Error host = "+host+" [ "+e.getMessage()+" ]");
        }
    }

    /**
     * Найти файл с заданным именем в текущем каталоге FTP
     * @param ftp
     * @param name
     * @throws IOException
     */
    private static FTPFile getFTPFile(FTPClient ftp, String name)
            throws IOException
    {
        // Exact, case-sensitive name match over the current directory listing; returns null when
        // no entry matches.
        FTPFile[] files = ftp.listFiles();
        for( FTPFile file : files)
            if( file.getName().equals( name))
                return file;

        return null;
    }
    
    /**
     * Manual check against a local anonymous FTP server: prints the root listing, then details of
     * one file in a subdirectory.
     */
    public static void main(String[] args)
			throws SocketException, IOException
	{
		FTPClient ftp = new FTPClient();
		ftp.connect("localhost");
		ftp.login("anonymous", "");
		for( String name:ftp.listNames())
			System.out.println( name);
		
		ftp.cwd( "pub/gavno");
		FTPFile ftpfile=getFTPFile(ftp, "file1");
		System.out.println( ftpfile);
		System.out.println( ftpfile.getName());
		System.out.println( ftpfile.getTimestamp().getTime());
	}
}
