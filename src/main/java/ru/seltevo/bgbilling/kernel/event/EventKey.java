/*
 * Identifies an event subscription by event class, module, plugin and an optional query string,
 * with value equality so it can serve as a map key. toString turns it into a selector text
 * "BG.Event.<class>" plus " WHERE " and the query from EventProcessor.getQuery when that query is
 * not null.
 */
package ru.seltevo.bgbilling.kernel.event;

public class EventKey
{
	public final Class<? extends Event> clazz;

	public final int moduleId;

	public final int pluginId;

	public final String query;

	private String toString = null;

	public EventKey(
		Class<? extends Event> clazz,
		int moduleId,
		int pluginId,
		String query
	) {
		this.clazz = clazz;
		this.moduleId = moduleId;
		this.pluginId = pluginId;
		this.query = query;
	}

	@Override
	public int hashCode()
	{
		// A null query drops the last term: 31*(31*(31+h)+m)+p. Equal keys both have a null query,
		// so they still hash alike.
		if( query == null )
			return 31 * (31 * (31 + clazz.hashCode()) + moduleId) + pluginId;

		return 31 * (31 * (31 * (31 + clazz.hashCode()) + moduleId) + pluginId) + query.hashCode();
	}

	@Override
	public boolean equals( Object obj )
	{
		if(this == obj)
			return true;

		if (obj instanceof EventKey)
		{
			EventKey other = (EventKey)obj;
			// Two null queries match, but a null query never matches a non-null one.
			if( clazz.equals( other.clazz )
				&& moduleId == other.moduleId
				&& pluginId == other.pluginId 
				&& ( query == null && other.query == null
					|| query != null && other.query != null && query.equals(other.query)
				)
			)
				return true;
		}

		return false;
	}

	@Override
	public String toString()
	{
		// Built on first call and cached in the field for later calls.
		if( toString == null )
		{
			String query = EventProcessor.getQuery( moduleId, pluginId, this.query );
			if( query != null )
				toString = "BG.Event." + clazz.getName() + " WHERE " + query;
			else
				toString = "BG.Event." + clazz.getName();
		}

		return toString;
	}
}
