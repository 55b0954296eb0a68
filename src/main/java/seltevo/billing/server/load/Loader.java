/*
 * Thread base for source loaders: a subclass's run fills the FileInfo and sets load, and the
 * caller then reads isLoad, getFileInfo and the record counter.
 */
package seltevo.billing.server.load;

import seltevo.billing.server.load.bean.Source;

import org.apache.log4j.Logger;

public class Loader
	extends Thread
{
    protected boolean			load		= false;
	private long 				time 		= 0;

	protected int taskId = 0;
	protected FileInfo fileInfo;

	protected String tempDirPath;

	protected Source source;

	private long recordCount = 0;

	protected Logger logger = null;

	public Loader( int taskId, Source source, FileInfo fileInfo, String tempDirPath)
	{
		time = System.currentTimeMillis();

		this.taskId = taskId;
		this.source = source;
		this.fileInfo = fileInfo;

		this.tempDirPath = tempDirPath;

		logger = Logger.getLogger( "dataloader");

		// The thread starts inside the constructor, so callers must not call start() again; load
		// read before the thread finishes can still be false.
		start();
	}

	public long getRecordCount()
	{
		return recordCount;
	}

	public void incrementRecordCount()
	{
		++recordCount;
	}

	public void setTaskStartTime(long value)
	{
		time = value;
	}

	public long getTaskStartTime()
	{
		return time;
	}

    public boolean isLoad()
    {
        return load;
    }

	public Source getSource()
	{
		return source;
	}

	public FileInfo getFileInfo()
	{
		return fileInfo;
	}

	public int getSourceId()
	{
		return source.getId();
	}

	public String getSourceTitle()
	{
		return source.getTitle();
	}

    public int getTaskId()
    {
        return taskId;
    }

	public boolean needLoadFile()
	{
		// Returns false when no FileInfo was given.
		return fileInfo != null ? fileInfo.needLoadFile() : false;
	}
}
