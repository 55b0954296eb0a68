/*
 * Supplies service instances for injection by asking ServiceFactory for the field's type within
 * the given module. Committing does nothing. On recycle, a resource that is not a JDK dynamic
 * proxy gets its pre-destroy handling through ServiceInfo. Proxies are skipped, and any failure is
 * logged rather than thrown.
 */
package ru.seltevo.bgbilling.kernel.container.resource;

import java.lang.reflect.Proxy;

import javax.annotation.Resource;
import javax.naming.Context;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ContainerContext;
import ru.seltevo.bgbilling.kernel.container.service.server.ServiceFactory;
import ru.seltevo.bgbilling.kernel.container.service.server.ServiceInfo;

class ServiceResourceAdapter
    implements ResourceAdapter<Object>
{
    private static final Logger logger = Logger.getLogger(ServiceResourceAdapter.class);

    /**
     * The context argument is not stored or used.
     */
    public ServiceResourceAdapter(Context context)
    {
    }


    @Override
    public Object borrow(ContainerContext ctx, int moduleId, Resource resource, Class<?> clazz, Class<?> resourceClazz, Class<?> fieldClass, Object bean)
        throws BGException
    {
        return ServiceFactory.newService( fieldClass, moduleId );
    }

    @Override
    public void commit(Object resource)
    {

    }

    @Override
    public void recycle(Object resource)
    {
        try {
            // Proxy instances are excluded, so only concrete service objects receive pre-destroy
            // handling.
            if( ! ( resource instanceof Proxy ) && ! Proxy.isProxyClass( resource.getClass() ) ) {
                ServiceInfo helper = ServiceInfo.getServiceHelper( resource.getClass() );
                helper.preDestroy( resource );
            }
        } catch( Exception e ){
            logger.error( e.getMessage(), e );
        }
    }
}
