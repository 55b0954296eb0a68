package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import ru.seltevo.bgbilling.kernel.bgsecure.common.event.UserInfoModifiedEvent;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.common.model.Id;

/**
 * Billing user as a directory item: id and name (read by UserInfoDao from the user table;
 * id 0 - the server, -1 - a subscriber).
 */
@DirectoryItem( eventClass = UserInfoModifiedEvent.class )
public class UserInfo
	extends Id
{
	private static final long serialVersionUID = 1L;

	private String name;

	/**
	 * No-arg constructor, needed for serialization and bean mapping.
	 */
	public UserInfo()
	{
	}

	public UserInfo( int id, String name )
	{
		super( id );
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	/**
	 * Returns the bare name so that lists show it. Returns null when no name is set.
	 */
	@Override
	public String toString()
	{
		return name;
	}
}
