/*
 * Bean for an event type keyed by module id and event id; equality compares the composite key from
 * toKey, and toString returns the title.
 */
package ru.seltevo.bgbilling.kernel.script.common.bean;

import ru.seltevo.common.model.IdTitle;

public class EventType
	extends IdTitle
{
	private String moduleId;
	private String eventId;

	public String getModuleId()
	{
		return moduleId;
	}

	public String getEventId()
	{
		return eventId;
	}

	@Override
	public void setTitle( String title )
	{
		this.title = title;
	}

	public void setModuleId( String moduleId )
	{
		this.moduleId = moduleId;
	}

	public void setEventId( String eventId )
	{
		this.eventId = eventId;
	}

	@Override
	public boolean equals( Object that )
	{
		if( that instanceof EventType )
			return this.toKey().equals(((EventType)that).toKey());
		else
			return false;
	}

	/**
	 * Module "3" and event "7" give "3_7"; if either part is null the key is empty, so any two
	 * such types compare equal.
	 */
	public String toKey()
	{
		if( moduleId != null && eventId != null )
			return moduleId + "_" + eventId;
		else
			return "";
	}

	@Override
	public String toString()
	{
		return title;
	}
}
