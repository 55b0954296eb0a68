package ru.seltevo.bgbilling.kernel.admin.webmenu.common.bean;

/**
 * Item the web cabinet menu can offer: an action of the kernel (module id 0, name "contract"),
 * of an installed module or of a plugin (module id 0, name = plugin id).
 */
public class WebMenuModuleItem
{
	/**
	 * Module id 0 alone doesn't tell the kernel from a plugin. moduleName does: "contract" for the
	 * kernel, or the plugin id for a plugin.
	 */
	private int moduleId;
	private String moduleName;
	private String moduleTitle;
	private String action;
	private String title;

	public int getModuleId()
	{
		return moduleId;
	}

	public void setModuleId( int moduleId )
	{
		this.moduleId = moduleId;
	}

	public String getModuleName()
	{
		return moduleName;
	}

	public void setModuleName( String moduleName )
	{
		this.moduleName = moduleName;
	}

	public String getModuleTitle()
	{
		return moduleTitle;
	}

	public void setModuleTitle( String moduleTitle )
	{
		this.moduleTitle = moduleTitle;
	}

	public String getAction()
	{
		return action;
	}

	public void setAction( String action )
	{
		this.action = action;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}
}
