/*
 * Carries one menu item as five independent fields with getters and setters; no value is checked
 * or derived.
 */
package seltevo.billing.server.bean;

/**
 * Item of the subscriber web menu (module.xml / plugin.xml items and web menu settings).
 */
public class MenuItem
{
	private int id;
	private String title;
	private String action;
	private String module;
	/**
	 * Kept apart from module, so setting one does not change the other; both stay as set.
	 */
	private int moduleId;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public String getAction()
	{
		return action;
	}

	public void setAction( String action )
	{
		this.action = action;
	}

	public String getModule()
	{
		return module;
	}

	public void setModule( String module )
	{
		this.module = module;
	}

	public int getModuleId()
	{
		return moduleId;
	}

	public void setModuleId( int moduleId )
	{
		this.moduleId = moduleId;
	}
}
