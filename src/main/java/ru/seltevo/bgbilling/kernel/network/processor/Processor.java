/*
 * Base for request processors, holding the application id, setup and module id they share. The two
 * ids are given directly or read from the setup.
 */
package ru.seltevo.bgbilling.kernel.network.processor;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.SetupParam;

/**
 * Базовый класс для обработки запросов
 */
public abstract class Processor
{
    public final int applicationId;
    public final DefaultServerSetup setup;
    public final int moduleId;

    public Processor( int applicationId, DefaultServerSetup setup, int moduleId)
    {
        this.applicationId = applicationId;
        this.setup = setup;
	    this.moduleId = moduleId;
    }

    /**
     * Both ids are taken from the setup through SetupParam rather than passed in.
     */
    public Processor( DefaultServerSetup setup )
    {
        applicationId = SetupParam.getApplicationId( setup );
        this.setup = setup;
        moduleId = SetupParam.getModuleId( setup );
    }
}
