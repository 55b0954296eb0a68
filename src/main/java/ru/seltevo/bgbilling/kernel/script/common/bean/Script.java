/*
 * Bean holding a script's source text plus the author id and time of its last revision, both
 * exposed as XML attributes. getRevision and setRevision move the id and revision data to and from
 * a separate Revision object.
 */
package ru.seltevo.bgbilling.kernel.script.common.bean;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;

import ru.seltevo.common.model.IdTitle;

public class Script
	extends IdTitle
{
	private String script;
	
	// данные о последней ревизии скрипта
	private int userId;  
	private Date timeRevision;
	
	
	public String getScript()
	{
		return script;
	}

	public void setScript( String script )
	{
		this.script = script;
	}
	
	@XmlAttribute
	public int getUserId()
	{
		return userId;
	}

	public void setUserId( int userId )
	{
		this.userId = userId;
	}

	@XmlAttribute
	public Date getTimeRevision()
	{
		return timeRevision;
	}

	public void setTimeRevision( Date timeRevision )
	{
		this.timeRevision = timeRevision;
	}

	
	/**
	 * Builds a fresh Revision on each call, so later changes to it do not reach this script.
	 */
	public Revision getRevision()
	{
		Revision result = new Revision();
		result.setId( this.getId() );
		result.setUserId( this.getUserId() );
		result.setTimeRevision( this.getTimeRevision() );
		return result;
	}
	
	
	/**
	 * Copies revision data only when the revision's id matches this script's id; a revision for
	 * another id is silently ignored.
	 */
	public void setRevision( Revision revision )
	{
		if( super.id == revision.getId() )
		{
			this.userId = revision.getUserId();
			this.timeRevision = revision.getTimeRevision();
		}
	}

}
