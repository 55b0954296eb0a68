package ru.seltevo.common.logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.helpers.CountingQuietWriter;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.helpers.OptionConverter;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A compression rolling file appender.
 *
 */
public class CompressingRollingFileAppender extends FileAppender {

    /**
     * The default maximum file size is 10MB.
     */
    protected long maxFileSize = 10 * 1024 * 1024;

    /**
     * There is one backup file by default.
     */
    protected int maxBackupIndex = 1;

    /**
     * The default constructor simply calls its {@link
     * org.apache.log4j.FileAppender#FileAppender parents constructor}.
     */
    public CompressingRollingFileAppender() {
        super();
    }

    /**
     * Instantiate a <code>CompressingRollingFileAppender</code> and open the file
     * designated by <code>filename</code>. The opened filename will
     * become the ouput destination for this appender.
     */
    public CompressingRollingFileAppender(Layout layout, String filename,
            boolean append) throws IOException {
        super(layout, filename, append);
    }

    /**
     * Returns the value of the <b>MaxBackupIndex</b> option.
     */
    public int getMaxBackupIndex() {
        return maxBackupIndex;
    }

    /**
     * Get the maximum size that the output file is allowed to reach
     * before being rolled over to backup files.
     */
    public long getMaximumFileSize() {
        return maxFileSize;
    }

    /**
     * Set the maximum number of backup files to keep around.
     *
     * <p>The <b>MaxBackupIndex</b> option determines how many backup
     * files are kept before the oldest is erased. This option takes
     * a positive integer value. If set to zero, then there will be no
     * backup files and the log file will be truncated when it reaches
     * <code>MaxFileSize</code>.
     */
    public void setMaxBackupIndex(int maxBackups) {
        this.maxBackupIndex = maxBackups;
    }

    /**
     * Set the maximum size that the output file is allowed to reach
     * before being rolled over to backup files.
     */
    public void setMaxFileSize(String value) {
        // If the value cannot be parsed, the current limit plus one byte is kept. With the 10MB
        // default that is 10485761.
        maxFileSize = OptionConverter.toFileSize(value, maxFileSize + 1L);
    }

    /**
     * Activates the options and then resets the append flag to false.
     */
    @Override
    public void activateOptions() {
        super.activateOptions();
        setAppend(false);
    }

    /**
     * Does nothing, just logs warn that CompressingRollingFileAppender doesn't support
     * append file
     */
    public void setAppend(boolean flag) {
        LogLog.warn("Compression rolling appender doesn't support append option(always set to false)");
    }

    // Rollover: the oldest backup is deleted, the other backups are shifted by one,
    // the current log is compressed to file.1.gz and a new log file is opened.
    protected void rollOver() {
        // With maxBackupIndex 0 no backup is made, and the log is simply reopened below and
        // truncated.
        boolean keepLog = false;
        if (maxBackupIndex > 0) {
        	
        	// the oldest backup is just deleted
        	File file = new File(fileName + '.' + maxBackupIndex + ".gz");
        	if (file.exists()) {
        		file.delete();
        	}
        	// This goes from the highest index down, so each rename target is already free. For
        	// maxBackupIndex 3, .2.gz becomes .3.gz, then .1.gz becomes .2.gz.
        	for (int i = maxBackupIndex - 1; i >= 1; i--) {
                file = new File(fileName + "." + i + ".gz");
                if (file.exists()) {
                	// .i to .(i+1)
                    File target = new File(fileName + '.' + (i + 1) + ".gz");
                    LogLog.debug("Renaming file " + file + " to " + target);
                    file.renameTo(target);
                }
            }
            // current log to .1.gz
            File target = new File(fileName + ".1.gz");
            
            // The current file must be closed before it is read and deleted by renameWithGzip.
            closeFile();
            
            file = new File(fileName);
            LogLog.debug("Renaming file " + file + " to " + target);
            renameWithGzip(file, target);
            // If compression failed the current log is still there and is reopened for append.
            keepLog = file.exists();
        }
        

        // Opening with append false starts an empty file, so the byte count restarts at zero.
        try {
            // This will also close the file. This is OK since multiple close operations are safe.
            setFile(fileName, keepLog, bufferedIO, bufferSize);
        } catch(IOException e) {
            LogLog.error("setFile(" + fileName + ", " + keepLog + ") call failed.", e);
        }
    }

    /**
     * Sets the quiet writer being used.
     */
    protected void setQWForFiles(Writer writer) {
        // FileAppender.setFile creates its writer through this method, so each new file gets a
        // fresh CountingQuietWriter. subAppend relies on qw being this type.
        this.qw = new CountingQuietWriter(writer, errorHandler);
    }

    //Override FileAppender.subAppend
    @Override
    protected void subAppend(LoggingEvent event) {
        super.subAppend(event);
        // The check runs after the event is written, so a file can exceed maxFileSize by up to one
        // event.
        if ((fileName != null) && ((CountingQuietWriter)qw).getCount() >= maxFileSize) {
            rollOver();
        }
    }
    
    /**
     * Writes f1 gzip-compressed to f2, then deletes f1. On an IOException the error is logged and
     * f1 is not deleted.
     */
    private void renameWithGzip(File f1, File f2) {
		GZIPOutputStream gos = null;
		try {
			FileInputStream fis = new FileInputStream(f1);
			byte[] bytes = new byte[fis.available()];
			fis.read(bytes);
			gos = new GZIPOutputStream( new FileOutputStream(f2) );
			gos.write(bytes, 0, bytes.length);
			
			// finish writes the gzip trailer. Without it f2 is not a complete gzip file.
			gos.finish();
			gos.flush();
			gos.close();
			fis.close();
			f1.delete();
		} catch (IOException ex) {
		    LogLog.error("Error compress log file [" + f1 + "] to zip file [" + f2 + "]", ex );
		}
	}
}
