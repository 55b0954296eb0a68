/*
 * Runs in its own thread and points a FileInfo at one hour's zipped file in a local directory,
 * without copying it. The path is the source directory, then yyyy/MM, then dd_HH.zip. The file's
 * length and modification time are recorded, and load is set when FileInfo.needLoadFile allows it.
 */
package seltevo.billing.server.load;

import seltevo.billing.server.load.bean.Source;

import java.io.File;

public class FileLoader extends Loader
{
    public FileLoader( int taskId, Source source, FileInfo fileInfo, String tempDirPath)
    {
        super( taskId, source, fileInfo, tempDirPath);
    }

    @Override
    public void run()
    {
        try
        {
            String fs = System.getProperty( "file.separator");

            String dir = source.getHostOrDir();
            if( dir == null)
                dir = "";

            dir = dir.trim();
            if( "".equals( dir))
                throw new Exception( "Error: dir = \""+dir+"\"");

            // The directory is joined to the date path without a separator, so the configured
            // directory must end with one.
            String fileName = dir+fileInfo.getPath( fs)+fs+fileInfo.getFileName()+".zip";

            logger.info( taskId+" Load data from: "+fileName);

            File file = new File( fileName);

            try
            {
                fileInfo.setSourceSize( file.length());
                fileInfo.setSourceTime( file.lastModified());
            }
            catch( Exception ioError)
            {
				logger.error(taskId+ " IOException: "+fileName);

                fileInfo.setSourceSize( -1);
                fileInfo.setSourceTime( -1);
            }

            if( fileInfo.needLoadFile())
            {
            	logger.info(taskId+ " Set to load "+fileName);

                // The file is used in place, so tempDirPath plays no part here.
                fileInfo.setFile( file);
                load = true;
            }
            else
                logger.info( taskId+" no need load..");
        }
        catch( Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
