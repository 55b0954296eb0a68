package ru.seltevo.common.model;

/**
 * Item of a list shown to a user: id and title.
 */
public interface ListItem
{
	public int getId();

	public String getTitle();
}
