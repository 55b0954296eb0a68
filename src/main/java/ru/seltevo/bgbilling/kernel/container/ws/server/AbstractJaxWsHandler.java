/*
 * Routes JAX-WS requests whose path names a module, an optional module id and a service to
 * per-service servlet adapters, building each adapter on its first request and caching it.
 * Subclasses supply the endpoint class lookup and the URL pattern name. Every endpoint call then
 * goes through the invoker of ServiceInstanceResolver, which makes a fresh endpoint instance,
 * reads the module and id from the request path and hands off to invoke. invoke fills @Resource
 * fields and runs the method inside a new ServerContext set as the thread context, restoring the
 * previous context afterwards.
 */
package ru.seltevo.bgbilling.kernel.container.ws.server;

import com.sun.xml.ws.api.message.Packet;
import com.sun.xml.ws.api.server.InstanceResolver;
import com.sun.xml.ws.api.server.Invoker;
import com.sun.xml.ws.api.server.WSEndpoint;
import com.sun.xml.ws.api.server.WSWebServiceContext;
import com.sun.xml.ws.server.AbstractMultiInstanceResolver;
import com.sun.xml.ws.transport.http.servlet.ServletAdapter;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.annotation.Resource;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.xml.ws.Provider;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.container.service.server.ServiceInfo;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.server.JaxWSAdapter;
import ru.seltevo.common.worker.ThreadContext;

public abstract class AbstractJaxWsHandler
    extends JaxWSAdapter
{
    private static final Logger logger = Logger.getLogger(AbstractJaxWsHandler.class);

    protected final Setup setup;

    /**
     * Read once in the constructor and returned by isLoggingEnabled, so a later change to Setup
     * has no effect on an existing handler.
     */
    protected final boolean loggingEnabled;

    public AbstractJaxWsHandler(ServletContext context)
        throws BGException
    {
        super(context);

        setup = Setup.getSetup();

        // A subclass may name its own Setup parameter; null means the shared "ws.log" parameter is
        // used.
        String loggingEnabledParam = getLoggingEnabledParam();
        if( loggingEnabledParam == null )
        {
            loggingEnabledParam = "ws.log";
        }

        // The subclass parameter falls back to "ws.log", which falls back to 0. For example, if
        // the subclass parameter is unset and ws.log=1, logging is on; any value above 0 enables
        // it.
        loggingEnabled = setup.getInt(loggingEnabledParam, setup.getInt("ws.log", 0)) > 0;

        // Turns off JDK logging for the JAX-WS endpoint method handler class, for the whole JVM
        // rather than just this handler.
        java.util.logging.Logger.getLogger("com.sun.xml.ws.server.sei.EndpointMethodHandler").setLevel(Level.OFF);
    }

    @Override
    protected ServletAdapter getTarget(String pathInfo, HttpServletRequest request)
    {
        if (pathInfo != null)
        {
            String[] params = patternSlash.split(pathInfo);
            // Segment 0 is never used. With four or more segments, segments 1, 2 and 3 are the
            // module, the module id and the service. With exactly three segments there is no id,
            // so 0 is used. Fewer segments yield no target.
            if (params.length >= 4)
            {
                final String module = params[1];
                final int mid = Utils.parseInt(params[2]);
                final String service = params[3];
                return getTarget(module, mid, service);
            }
            else if( params.length >= 3 )
            {
                final String module = params[1];
                final String service = params[2];
                return getTarget(module, 0, service);
            }
        }
        return null;
    }

    protected abstract Class<?> findEndpointClass(String module, int mid, String service);

    protected abstract String getUrlPatternName(String module, int mid, String service, Class<?> implementorClass);

    /**
     * Two-level cache from (module, id) to service name to adapter. A null value records a service
     * whose endpoint class was not found, so the lookup is not repeated.
     */
    private Map<ModuleKey, Map<String, ServletAdapter>> adapterMap = new HashMap<ModuleKey, Map<String, ServletAdapter>>();

    final static class ModuleKey
    {
        final String module;
        final int moduleId;

        public ModuleKey(String module, int moduleId)
        {
            this.module = module;
            this.moduleId = moduleId;
        }

        public int hashCode()
        {
            // Combines both fields the way equals compares them. For example, module "x" with id 0
            // gives 31*31 + 120 = 1081. module must be non-null, or hashCode and equals throw.
            return 31 * (31 + moduleId) + module.hashCode();
        }

        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            else if (obj instanceof ModuleKey)
            {
                ModuleKey other = (ModuleKey) obj;
                if( moduleId == other.moduleId && module.equals(other.module) )
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
            else
            {
                return false;
            }
        }
    }

    private ServletAdapter getTarget(String module, int mid, String service)
    {
        // Service names containing a dot never resolve to an adapter and are not cached.
        if (service.contains("."))
        {
            return null;
        }

        // maps are replaced by modified copies instead of being changed in place
        ModuleKey moduleKey = new ModuleKey(module, mid);
        Map<String, ServletAdapter> moduleMap = adapterMap.get(moduleKey);
        // The empty module map is published through a new copy of the outer map. The field
        // therefore always refers to a map that is not changed after it is assigned.
        if( moduleMap == null )
        {
            moduleMap = new HashMap<String, ServletAdapter>();

            Map<ModuleKey, Map<String, ServletAdapter>> adapterMap = new HashMap<ModuleKey, Map<String, ServletAdapter>>(this.adapterMap);
            adapterMap.put(moduleKey, moduleMap);
            this.adapterMap = adapterMap;
        }

        ServletAdapter target = moduleMap.get(service);
        // The containsKey check keeps a cached null from triggering a second endpoint class
        // lookup.
        if( target == null && !moduleMap.containsKey(service) )
        {
            Class<?> implementorClass = findEndpointClass(module, mid, service);
            if( implementorClass != null )
            {
                String urlPattern = getUrlPatternName(module, mid, service, implementorClass);
                // The adapter is built with the subclass's URL pattern name for this module, id
                // and service.
                target = createServletAdapter(implementorClass, service, urlPattern);
            }

            // Both levels are copied and then reassigned, so readers holding the old maps never
            // see them change.
            moduleMap = new HashMap<String, ServletAdapter>(moduleMap);
            moduleMap.put(service, target);

            Map<ModuleKey, Map<String, ServletAdapter>> adapterMap = new HashMap<ModuleKey, Map<String, ServletAdapter>>(this.adapterMap);
            adapterMap.put(moduleKey, moduleMap);
            this.adapterMap = adapterMap;
        }

        return target;
    }

    protected void inject(Object t, WebServiceContext wsc, MessageContext mc)
        throws IllegalArgumentException, IllegalAccessException
    {
        Class<?> clazz = t.getClass();
        while (clazz != Object.class) {
            for (Field f : clazz.getDeclaredFields()) {
                Resource r = f.getAnnotation(Resource.class);
                if (r != null)
                {
                    Class<?> resourceClass = r.type() != Object.class ? r.type() : f.getType();
                    if (WebServiceContext.class.isAssignableFrom(resourceClass))
                    {
                        // Only non-public fields that are not already accessible are opened for
                        // reflection before assignment.
                        if (!f.isAccessible() && (f.getModifiers() & Modifier.PUBLIC) == 0) {
                            f.setAccessible(true);
                        }
                        f.set(t, wsc);
                    }
                    else if (ServletContext.class.isAssignableFrom(resourceClass))
                    {
                        if (!f.isAccessible() && (f.getModifiers() & Modifier.PUBLIC) == 0) {
                            f.setAccessible(true);
                        }
                        // The servlet context is taken from the message context rather than from
                        // the handler's own context.
                        f.set(t, mc.get(MessageContext.SERVLET_CONTEXT));
                    }
                }
            }
            clazz = clazz.getSuperclass();
        }
    }

    /**
     * Empties the outer cache in place, so every module and service is looked up and built again
     * on its next request.
     */
    protected void clear()
    {
        adapterMap.clear();
    }

    protected <T> Object invoke(
        String module, String midString, final Integer userId, InstanceResolver<T> resolver, Class<T> clazz,
        WebServiceContext wsc, MessageContext mc,
        Packet p, Method m, Object[] args)
        throws InvocationTargetException, IllegalArgumentException, IllegalAccessException
    {
        // The id string is parsed with 0 as the fallback.
        int mid = Utils.parseInt(midString, 0);
        // With ServiceInstanceResolver this yields a new endpoint instance for each call.
        final T t = resolver.resolve(p);
        final ServiceInfo<T> helper = ServiceInfo.getServiceHelper(clazz);

        try
        {
            final long time = System.currentTimeMillis();
            
            inject(t, wsc, mc);
            
            // The caller's thread context is saved so that the finally block can put it back, even
            // if ServerContext creation or init fails.
            ThreadContext parent = ThreadContext.get();
            ServerContext ctx = null;
            try
            {
                ctx = new ServerContext(setup, mid, userId);
                ctx.init();
    
                ThreadContext.set(ctx);
                // Makes the request's WebServiceContext available through the context's resource
                // manager while the method runs.
                ctx.getResourceManager().register(WebServiceContext.class, null, wsc);

                Object result = helper.invoke(ctx, setup, t, m, args, mid, userId);

                if (logger.isDebugEnabled()) {
                    logger.debug(new StringBuilder("executing ")
                        .append(clazz.getName())
                        .append(".").append(m.getName())
                        .append("; time => ").append(System.currentTimeMillis() - time).append(" ms.").toString());
                }

                return result;
            }
            finally
            {
                if (ctx != null)
                {
                    // ctx is null only when the ServerContext constructor threw, in which case
                    // there is nothing to destroy.
                    ctx.destroy();
                }
                ThreadContext.set(parent);
            }
        }
        catch (InvocationTargetException e)
        {
            final Throwable cause = e.getCause();
            // BGMessageException causes are rethrown without being logged here. Every other cause
            // is logged with its stack trace before the exception propagates.
            if (!(cause instanceof BGMessageException))
            {
                logger.error(e.getMessage(), e);
            }
            throw e;
        }
    }

    @Override
    protected <T> InstanceResolver<T> createInstanceResolver(Class<T> clazz)
    {
        // An @InstanceResolver annotation on the endpoint class takes precedence; otherwise a
        // resolver creating one instance per request is used.
        InstanceResolver<T> i = createFromInstanceResolverAnnotation(clazz);
        if (i == null)
        {
            i = new ServiceInstanceResolver<T>(clazz);
        }
        
        return i;
    }

    private class ServiceInstanceResolver<T> extends AbstractMultiInstanceResolver<T>
    {
        public ServiceInstanceResolver(Class<T> clazz)
        {
            super(clazz);
        }

        @Override
        public T resolve(Packet request)
        {
            return createNewInstance(clazz);
        }

        @Override
        public Invoker createInvoker()
        {
            return new Invoker()
            {
                private WebServiceContext wsc;

                @Override
                public void start(WSWebServiceContext wsc, WSEndpoint endpoint)
                {
                    ServiceInstanceResolver.this.start(wsc, endpoint);
                    // The context given at start is kept so that each invoke can read the current
                    // request's message context from it.
                    this.wsc = wsc;
                }

                @Override
                public void dispose()
                {
                    ServiceInstanceResolver.this.dispose();
                }

                @Override
                public Object invoke(Packet p, Method m, Object... args)
                    throws InvocationTargetException, IllegalAccessException {
                    MessageContext mc = wsc.getMessageContext();
                    String pathInfo = (String) mc.get(MessageContext.PATH_INFO);
                    String mid = null;
                    String module = null;
                    // The path is split as in getTarget: segment 1 is the module and segment 2,
                    // when four or more segments exist, is the id.
                    if( pathInfo != null )
                    {
                        String[] params = patternSlash.split(pathInfo);
                        if( params.length >= 4 )
                        {
                            module = params[1];
                            mid = params[2];
                        }
                        else if( params.length >= 3 )
                        {
                            module = params[1];
                        }
                    }

                    BGPluginServer plugin = BGPluginManagerServer.getManager_2().getPlugin(module);
                    if( plugin != null )
                    {
                        // For a module that is a plugin, the id becomes "p" followed by the plugin
                        // UID and any path id is dropped. Otherwise the path id is normalised
                        // through parseInt.
                        mid = "p" + plugin.getPluginUID();
                    }
                    else
                    {
                        mid = String.valueOf(Utils.parseInt(mid));
                    }

                    // Calls reach invoke with user id 0.
                    return AbstractJaxWsHandler.this.invoke(module, mid, 0, ServiceInstanceResolver.this, ServiceInstanceResolver.this.clazz, wsc, mc, p, m, args);
                }

                @Override
                public <T> T invokeProvider(Packet p, T arg) {
                    // Provider endpoints also get a new instance per request, but bypass inject
                    // and the ServerContext set-up done in invoke.
                    return ((Provider<T>)ServiceInstanceResolver.this.resolve(p)).invoke(arg);
                }

                public String toString() {
                    return "Default Invoker over "+ServiceInstanceResolver.this.toString();
                }
            };
        }
    }

    /**
     * Hook for subclasses; see the constructor for how null is handled.
     */
    protected String getLoggingEnabledParam()
    {
        return null;
    }

    @Override
    protected boolean isLoggingEnabled()
    {
        return loggingEnabled;
    }
}
