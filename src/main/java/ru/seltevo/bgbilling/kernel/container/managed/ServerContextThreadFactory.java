/*
 * Supplies worker threads with a fresh `ServerContext` bound to a fixed setup and module id.
 */
package ru.seltevo.bgbilling.kernel.container.managed;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.worker.ThreadContextFactory;
import ru.seltevo.common.worker.WorkerThreadFactory;

/**
 * Фабрика серверного контекст потока
 *
 */
public class ServerContextThreadFactory extends WorkerThreadFactory<ServerContext> implements ThreadContextFactory<ServerContext> {
	private final Setup setup;
	private final int moduleId;
    
	public ServerContextThreadFactory(Setup setup, int moduleId, String name, String nestedContext) {
		super(name, nestedContext, null);
		this.setup = setup;
		this.moduleId = moduleId;
	}
	
	@Override
	public ServerContext newThreadContext() {
		// User id 0 is used, and the three-argument constructor opens a new connection set for
		// each context.
		return new ServerContext(setup, moduleId, 0);
	}
	
}
