/*
 * Carries the per-call state of a managed component: the naming environment, module id, user id,
 * server setup, module settings, resource manager and the connection set handed to the superclass.
 * The module naming context and the module settings are resolved lazily on first access, and the
 * result is stored so later calls reuse it.
 */
package ru.seltevo.bgbilling.kernel.container.managed;

import javax.naming.Context;

import ru.seltevo.bgbilling.kernel.base.server.DefaultContext;
import ru.seltevo.bgbilling.kernel.container.resource.ResourceManager;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Управляемый контекст
 *
 */
public abstract class ContainerContext extends DefaultContext {
	// Окружение
	private final Context environment;
	// Именования контекст
	private Context namingContext;
	// ID модуля
	private final int moduleId;
	// ID пользователя
	private final int userId;
	// Объект конфигурации
	protected final Setup setup;
	// Конфиг модуля
	private ParameterMap moduleSetup;
	// Менеджер ресурсов
	ResourceManager resourceManager;
	
	public ContainerContext(Context environment, Context namingContext, Setup setup, ParameterMap moduleSetup, ConnectionSet connectionSet, int moduleId, int userId, ResourceManager resourceManager) {
		super(connectionSet);
		this.environment = environment;
		this.namingContext = namingContext;
		this.moduleId = moduleId;
		this.userId = userId;
		this.setup = setup;
		this.moduleSetup = moduleSetup;
		this.resourceManager = resourceManager;
	}
	
	public Context getNamingContext() {
		if (namingContext == null) {
			if (moduleId > 0) {
				try {
					// A positive module id is looked up by its decimal text in the server
					// environment, for example id 5 looks up "5". Any failure, or a module id of
					// zero or below, falls back to the environment given at construction.
					namingContext = (Context)Setup.getEnvironment().lookup(String.valueOf(this.moduleId));
				} catch (Exception e) {
					namingContext = environment;
				}
			} else {
				namingContext = environment;
			}	
		}
		return namingContext;
	}
	
	public ParameterMap getModuleSetup() {
		// Loaded from the setup only when nothing was passed in and the module id is positive.
		// Otherwise the value given to the constructor is returned, which may be null.
		if (this.moduleSetup == null && moduleId > 0) {
			this.moduleSetup = this.setup.getModuleSetup(moduleId);
		}
		return this.moduleSetup;
	}
	
	public Context getEnvironment() {
		return this.environment;
	}
	
	public int getModuleId() {
		return this.moduleId;
	}
	
	public int getUserId() {
		return this.userId;
	}
	
	public Setup getSetup() {
		return this.setup;
	}

}
