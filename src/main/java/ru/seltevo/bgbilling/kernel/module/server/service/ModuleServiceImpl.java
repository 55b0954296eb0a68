/*
 * Web service endpoint for billing modules. Reads are served from the ModuleCache singleton.
 * Writes go through a ModuleManager on this service's connection and then publish a
 * ModulesChangedEvent after commit. Deletion checks the cache first and refuses modules that still
 * own services. Lookups by name or id that find nothing raise a BGMessageException, which carries
 * a user-facing message.
 */
package ru.seltevo.bgbilling.kernel.module.server.service;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.module.server.bean.ModuleManager;
import ru.seltevo.bgbilling.kernel.module.server.event.ModulesChangedEvent;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.module.common.service.ModuleService")
public class ModuleServiceImpl extends AbstractService implements ModuleService
{
    private ModuleManager mm;

    @PostConstruct
    protected void init()
    {
        this.mm = new ModuleManager( this.getConnection() );
    }

    @Override
    public int moduleAdd( String module, String title ) throws BGException
    {
        // The name must match a module that is installed and known to the cache; an unknown name
        // stops the call before anything is written.
        BGInstalledModule installedModule = ModuleCache.getInstance().getInstalledModule( module );
        if( installedModule == null )
        {
            throw new BGMessageException( "Модуль " + module + " не найден!" );
        }

        int result = this.mm.addModule( installedModule, title, this.userId );

        // Published after commit, so listeners only hear about a module that was actually stored.
        context.publishAfterCommit( new ModulesChangedEvent( this.userId ) );
        return result;
    }

    @Override
    public void moduleUpdate( BGModule module ) throws BGException 
    {
        // Only existing modules can be updated, so zero and negative ids are rejected before the
        // manager is called.
        if( module.getId() <= 0 )
        {
            throw new BGIllegalArgumentException();
        }

        this.mm.updateModule( module );
        context.publishAfterCommit( new ModulesChangedEvent( this.userId ) );
    }

    @Override
    public void moduleDelete( int id ) throws BGException
    {
    	ModuleCache cache = ModuleCache.getInstance();    	
        
        // The services check comes before the lookup, so a module that still has services is
        // refused even if it could be found.
        if(cache.getModuleServicesList( id ).size() > 0)
        	throw new BGMessageException( "Невозможно удалить модуль содержащий услуги." );
        
        BGModule module = cache.getModule( id );
        
        if(module == null)
        	throw new BGMessageException( "Не найден модуль с кодом: " + id );
        
        // The installed module is passed with the id so the manager knows which installation the
        // removed module belongs to.
        this.mm.deleteModule( module.getInstalledModule(), id );
        context.publishAfterCommit( new ModulesChangedEvent( this.userId ) );        
    }

    @Override
    public List<BGModule> moduleList() throws BGException
    {
        // Both lists come from the cache, not the database, so they show whatever the cache
        // currently holds.
        return ModuleCache.getInstance().getModulesList();
    }
    
    @Override
    public List<BGInstalledModule> installedModuleList() throws BGException
    {
        return ModuleCache.getInstance().getInstalledModulesList();
    }
}
