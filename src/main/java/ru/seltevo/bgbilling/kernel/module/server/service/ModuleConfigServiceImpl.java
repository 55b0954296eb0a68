/*
 * Web service endpoint for module configurations. It forwards each call to a ModuleConfigManager
 * bound to this service's connection. Calls that change data also publish a
 * ModuleConfigModifiedEvent for the affected module. init must run before any endpoint method,
 * because every method uses the manager it creates.
 */
package ru.seltevo.bgbilling.kernel.module.server.service;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ModuleConfigModifiedEvent;
import ru.seltevo.bgbilling.kernel.module.common.bean.ModuleConfig;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleConfigService;
import ru.seltevo.bgbilling.kernel.module.server.bean.ModuleConfigManager;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.module.common.service.ModuleConfigService")
public class ModuleConfigServiceImpl extends AbstractService implements ModuleConfigService
{
    /**
     * Created once in init and used by every method; it is null before that.
     */
    private ModuleConfigManager mcm;

    @PostConstruct
    protected void init()
    {
        this.mcm = new ModuleConfigManager( this.getConnection() );
    }

    @Override
    public void update( ModuleConfig config ) throws BGException
    {
        // The stored author is always the calling user, whatever user id the client sent in the
        // bean.
        config.setUserId( this.userId );
        this.mcm.update( config );
        EventProcessor.getInstance().publishAfterCommit( new ModuleConfigModifiedEvent( config.getModuleId(), this.userId ) );
    }

    @Override
    public List<ModuleConfig> list( int moduleId ) throws BGException
    {
        return this.mcm.list( moduleId );
    }

    @Override
    public ModuleConfig get( int moduleId, int id ) throws BGException
    {
        return this.mcm.get( moduleId, id );
    }

    @Override
    public void delete( int id ) throws BGException
    {
        // getAndDelete returns the removed row so its module id can go into the event; a null
        // result means no row had that id, and then no event is sent.
        ModuleConfig old = this.mcm.getAndDelete( id );
        if( old != null )
        {
            EventProcessor.getInstance().publishAfterCommit( new ModuleConfigModifiedEvent( old.getModuleId(), this.userId ) );
        }
    }

    @Override
    public void setActive( int moduleId, int id ) throws BGException
    {
        this.mcm.setActive( moduleId, id );
        // Unlike update and delete, this publishes at once instead of waiting for the commit.
        EventProcessor.getInstance().publish( new ModuleConfigModifiedEvent( moduleId, this.userId ) );
    }

    @Override
    public int getActive( int moduleId ) throws BGException
    {
        return this.mcm.getActive( moduleId );
    }
}
