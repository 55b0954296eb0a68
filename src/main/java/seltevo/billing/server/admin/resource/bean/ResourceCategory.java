package seltevo.billing.server.admin.resource.bean;

import java.util.List;

/**
 * Category of resources (row of a category table); parentId 0 - a top category. The
 * subcategories are set when the tree is built (null for a leaf).
 */
public class ResourceCategory<T extends ResourceCategory<T>>
{
	private int id;
	private int parentId;
	/**
	 * Title and comment start as empty strings rather than null, though the setters accept null.
	 */
	private String title = "";
	private String comment = "";
	/**
	 * T is the category class itself, so the subcategories of an IPResourceCategory are
	 * IPResourceCategory objects.
	 */
	private List<T> subCategories;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public int getParentId()
	{
		return parentId;
	}

	public void setParentId( int parentId )
	{
		this.parentId = parentId;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	public List<T> getSubCategories()
	{
		return subCategories;
	}

	public void setSubCategories( List<T> subCategories )
	{
		this.subCategories = subCategories;
	}
}
