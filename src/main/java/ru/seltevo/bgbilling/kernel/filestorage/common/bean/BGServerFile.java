package ru.seltevo.bgbilling.kernel.filestorage.common.bean;

import java.util.Date;

/**
 * File kept by the server's file storage (row of filestorage_files_list_&lt;id&gt;): the owner
 * object, the file title, its size, when and by which user it was stored, and a comment.
 */
public class BGServerFile
{
	private int id;
	private int ownerId;
	/**
	 * Title and comment start as empty strings, not null. Ids, size and user start at 0, and date
	 * starts as null.
	 */
	private String title = "";
	private long size;
	private Date date;
	private int userId;
	private String comment = "";

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public int getOwnerId()
	{
		return ownerId;
	}

	public void setOwnerId( int ownerId )
	{
		this.ownerId = ownerId;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		// Accepts null, which replaces the empty default.
		this.title = title;
	}

	public long getSize()
	{
		return size;
	}

	public void setSize( long size )
	{
		this.size = size;
	}

	public Date getDate()
	{
		return date;
	}

	public void setDate( Date date )
	{
		this.date = date;
	}

	public int getUserId()
	{
		return userId;
	}

	public void setUserId( int userId )
	{
		this.userId = userId;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}
}
