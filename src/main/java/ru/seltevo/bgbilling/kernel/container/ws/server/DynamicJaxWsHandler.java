/*
 * Extends the JAX-WS handler so that endpoint classes are loaded through a database-backed class
 * loader. The adapter cache is also dropped whenever a ScriptUpdatedEvent is received, so later
 * requests rebuild their adapters.
 */
package ru.seltevo.bgbilling.kernel.container.ws.server;

import javax.servlet.ServletContext;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.dynamic.server.DatabaseClassLoader;
import ru.seltevo.bgbilling.kernel.dynamic.server.event.ScriptUpdatedEvent;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;

public abstract class DynamicJaxWsHandler
    extends AbstractJaxWsHandler
{
    public DynamicJaxWsHandler(ServletContext context)
        throws BGException
    {
        super(context);

        EventProcessor.getInstance().addListener(new EventListener<ScriptUpdatedEvent>() {

			@Override
			public void notify(ScriptUpdatedEvent e, EventListenerContext ctx)
					throws BGException {
				// Clearing the cache makes each service be looked up and built again on its next
				// request.
				DynamicJaxWsHandler.this.clear();
			}

        }, ScriptUpdatedEvent.class);
    }

    @Override
    protected ClassLoader getClassLoader(ClassLoader parentClassLoader)
    {
        // Each call creates a new DatabaseClassLoader over the given parent.
        return new DatabaseClassLoader(parentClassLoader);
    }
}
