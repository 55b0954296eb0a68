/*
 * Adds a title to the id from Id and serves as a ListItem. JAXB binds it as type idTitle, with the
 * title as an attribute.
 */
package ru.seltevo.common.model;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Id with a title.
 */
@XmlType( name = "idTitle" )
public class IdTitle
	extends Id
	implements ListItem
{
	private static final long serialVersionUID = 1L;

	protected String title;

	public IdTitle()
	{}

	public IdTitle( int id, String title )
	{
		super( id );
		this.title = title;
	}

	@Override
	@XmlAttribute
	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	@Override
	public String toString()
	{
		// Null when no title has been set.
		return title;
	}
}
