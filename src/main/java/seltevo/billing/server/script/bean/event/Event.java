/*
 * Abstract serializable base holding the identifiers an event carries (module, plugin, type,
 * contract and user) plus its creation moment. There are no setters, so subclasses assign the
 * protected ids. The processor in this package serializes instances into a queue table and routes
 * them to script functions by module, plugin and type.
 */
package seltevo.billing.server.script.bean.event;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Базовый класс для всех событий
 */
@Deprecated
public abstract class Event implements Serializable
{
	protected int moduleId;
	protected int pluginId;

	protected int typeId;

	/**
	 * Stays -1 unless a subclass sets it; scripts are looked up by this value.
	 */
	protected int contractId = -1;

	protected int userId = 0;

	/**
	 * Set when the object is built, so it records creation time, not processing time.
	 */
	private Calendar generateTime = new GregorianCalendar();

	public Event()
	{
	}

	public int getModuleId()
	{
		return this.moduleId;
	}

	public int getContractId()
	{
		return contractId;
	}

	public int getUserId()
	{
	    return userId;
	}

	public int getTypeId()
	{
		return this.typeId;
	}

	public Calendar getGenerateTime()
	{
		return this.generateTime;
	}

	@Override
	public String toString()
	{
		StringBuffer result = new StringBuffer();
		result.append("Event ");
		result.append(this.getClass().getName());
		result.append(" cid: ");
		result.append(this.contractId);
		result.append("; module: ");
		result.append(this.moduleId);
		result.append("; type: ");
		result.append(this.typeId);
		result.append("; userId: ");
		result.append(userId);
		return result.toString();
	}

	public int getPluginId()
	{
		return pluginId;
	}
}
