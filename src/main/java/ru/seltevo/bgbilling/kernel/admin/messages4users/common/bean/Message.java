package ru.seltevo.bgbilling.kernel.admin.messages4users.common.bean;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import ru.seltevo.common.model.IdTitle;

/**
 * Message to billing users (row of message_for_users): shown from dateFrom to dateTo to the
 * users listed and to the members of the groups listed. The title is the list caption built by
 * the DAO, messageTitle is the message's own title.
 */
public class Message
	extends IdTitle
{
	private static final long serialVersionUID = 1L;

	private Date dateFrom;
	private Date dateTo;
	private String text;
	/**
	 * Groups and users start as empty sets rather than null. The setters store the given set
	 * itself, so the caller's later changes to that set show here.
	 */
	private Set<Integer> groups = new HashSet<Integer>();
	private Set<Integer> users = new HashSet<Integer>();
	/**
	 * The message's own title. getTitle from IdTitle holds the list caption the DAO builds, which
	 * is a different value.
	 */
	private String messageTitle;

	public Date getDateFrom()
	{
		return dateFrom;
	}

	public void setDateFrom( Date dateFrom )
	{
		this.dateFrom = dateFrom;
	}

	public Date getDateTo()
	{
		return dateTo;
	}

	public void setDateTo( Date dateTo )
	{
		this.dateTo = dateTo;
	}

	public String getText()
	{
		return text;
	}

	public void setText( String text )
	{
		this.text = text;
	}

	public Set<Integer> getGroups()
	{
		return groups;
	}

	public void setGroups( Set<Integer> groups )
	{
		this.groups = groups;
	}

	public Set<Integer> getUsers()
	{
		return users;
	}

	public void setUsers( Set<Integer> users )
	{
		this.users = users;
	}

	public String getMessageTitle()
	{
		return messageTitle;
	}

	public void setMessageTitle( String messageTitle )
	{
		this.messageTitle = messageTitle;
	}
}
