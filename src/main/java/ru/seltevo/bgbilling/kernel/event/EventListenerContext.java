/*
 * Server context for event handling that also records the application name. Its constructors
 * differ only in their source: a parent context, a setup with module and a second id of 0, a setup
 * with a given module id, or a setup with a ready connection set.
 */
package ru.seltevo.bgbilling.kernel.event;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.sql.ConnectionSet;

public class EventListenerContext
extends ServerContext
{
	protected final String applicationName;

	protected EventListenerContext(
		ServerContext parent,
		String applicationName
	)
	{
		super( parent );
		this.applicationName = applicationName;
	}

	protected EventListenerContext( Setup setup, String applicationName )
	{
		super( setup, 0 ,0 );
		this.applicationName = applicationName;
	}

	public EventListenerContext( Setup setup, int moduleId, String applicationName )
	{
		super( setup, moduleId, 0 );
		this.applicationName = applicationName;
	}

	protected EventListenerContext(
		Setup setup,
		ConnectionSet connectionSet,
		String applicationName
	)
	{
		super( setup, connectionSet, 0, 0 );
		this.applicationName = applicationName;
	}
}
