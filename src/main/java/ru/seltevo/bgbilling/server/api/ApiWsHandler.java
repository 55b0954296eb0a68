/*
 * Resolves web-service endpoint implementation classes for module APIs by name through the dynamic
 * class manager, and maps each one to a URL path. Classes are loaded only while the api.enable
 * setup flag is true.
 */
package ru.seltevo.bgbilling.server.api;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.ws.server.DynamicJaxWsHandler;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * API модуля.
 */
public class ApiWsHandler
        extends DynamicJaxWsHandler
{
    private static final Logger logger = Logger.getLogger( ApiWsHandler.class );

    public ApiWsHandler( ServletContext context ) throws BGException
    {
        super( context );
    }

    @Override
    protected Class<?> findEndpointClass( String moduleName, int mid, String endpointName )
    {
        Class<?> clazz = null;
        try
        {
            Setup setup = Setup.getSetup();
            // Example: module admin with endpoint User gives api.admin.impl.UserImpl.
            final String implClassName = "api." + moduleName + ".impl." + endpointName + "Impl";
            if( setup.getBoolean( "api.enable", false ) )
            {
                clazz = DynamicClassManager.getInstance().loadClass( implClassName );
            }
        }
        catch( Exception ex )
        {
            // Load failures are logged and null is returned, the same result as when the API is
            // disabled.
            logger.error( ex.getMessage(), ex );
        }
        return clazz;
    }

    @Override
    protected String getLoggingEnabledParam()
    {
        return "api.ws.log";
    }

    @Override
    protected String getUrlPatternName( String moduleName, int mid, String endpointName, Class<?> implClass )
    {
        /* http://127.0.0.1:8066/api/admin/User?wsdl
         * http://127.0.0.1:8066/api/tariff/ctv/140/CTV
         * 
         */
        return "/api/" + moduleName + "/" + ( mid > 0 ? mid + "/" : "" ) + endpointName;
    }
}
