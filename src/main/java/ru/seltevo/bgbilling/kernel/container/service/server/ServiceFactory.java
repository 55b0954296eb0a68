/*
 * Creates service objects for server code. An interface mapped to a remote address in the
 * distribution settings becomes a web-service client port; anything else becomes a local instance
 * built and initialised through ServiceInfo. The create method also remembers each local non-proxy
 * instance it returns, so recycle(Object) can release one and recycle() can release all that
 * remain by running their pre-destroy step. The static newService methods build the same kinds of
 * object but track nothing, and they report failure by throwing BGException instead of returning
 * null.
 */
package ru.seltevo.bgbilling.kernel.container.service.server;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.container.ws.common.Distribution;
import ru.seltevo.common.worker.ThreadContext;

public class ServiceFactory {

    private static final Logger logger = Logger.getLogger(ServiceFactory.class);

    /**
     * A concurrent set view over a ConcurrentHashMap, so create and recycle may run on different
     * threads.
     */
    private Set<Object> serviceInstanceSet = Collections.newSetFromMap(new ConcurrentHashMap<Object, Boolean>());

    public <T> T create(ServerContext ctx, Class<T> serviceClass, int moduleId) {
        T t = null;
        try {
            // Only interfaces can be remote; a concrete class always gets a local instance.
            if (serviceClass.isInterface()) {
                Distribution.Address address = ctx.getSetup().getDistribution().getAddress(serviceClass.getName());
                if (address != null) {
                    return ctx.getSetup().getWSClient().getPort(address.url, serviceClass, moduleId);
                }
            }

            ServiceInfo<T> helper = ServiceInfo.getServiceHelper(serviceClass);
            t = helper.newInstance();
            helper.postConstruct(ctx, moduleId, t);
        } catch (Exception e) {
            // Any failure, including one from the remote lookup, is logged and yields null to the
            // caller.
            t = null;
            logger.error(e.getMessage(), e);
        }
        // Proxies, such as remote ports, are neither tracked nor given a pre-destroy call.
        if (t != null && !(t instanceof Proxy)) {
            if (!Proxy.isProxyClass(serviceClass)) {
                serviceInstanceSet.add(t);
            }
        }
        return t;
    }

    @SuppressWarnings("unchecked")
    public void recycle(Object r) {
        try {
            if (!(r instanceof Proxy)) {
                if (!Proxy.isProxyClass(r.getClass())) {
                    serviceInstanceSet.remove(r);

                    ServiceInfo helper = ServiceInfo.getServiceHelper(r.getClass());
                    helper.preDestroy(r);
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    public void recycle() {
        Iterator<Object> iter = serviceInstanceSet.iterator();
        while (iter.hasNext()) {
            Object r = iter.next();
            // The instance is removed before pre-destroy runs, so one whose pre-destroy throws is
            // still dropped and is not destroyed again by a later call.
            iter.remove();
            try {
                if (!(r instanceof Proxy)) {
                    if (!Proxy.isProxyClass(r.getClass())) {
                        ServiceInfo helper = ServiceInfo.getServiceHelper(r.getClass());
                        helper.preDestroy(r);
                    }
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     *
     * @param <T> - тип.
     * @param serviceClass - класс сервиса.
     * @return - возвращает сервис.
     * @throws BGException
     */
    public static <T> T newService(Class<T> serviceClass) throws BGException {
        // -1 fails the moduleId > 0 test in postConstruct, so no module is bound to the service.
        return newService(serviceClass, -1);
    }

    /**
     *
     * @param <T> - тип.
     * @param serviceClass - класс сервиса.
     * @param moduleId - номер модуля.
     * @return - возвращает сервис.
     * @throws BGException
     */
    public static <T> T newService(Class<T> serviceClass, int moduleId) throws BGException {
        // Uses the server context bound to the current thread.
        ServerContext ctx = ThreadContext.get(ServerContext.class);
        return newService(ctx, serviceClass, moduleId);
    }

    /**
     *
     * @param <T> - тип.
     * @param ctx - контейнер.
     * @param serviceClass - класс сервиса.
     * @param moduleId - номер модуля.
     * @return - возвращает сервис.
     * @throws BGException
     */
    public static <T> T newService(ServerContext ctx, Class<T> serviceClass, int moduleId) throws BGException {
        try {
            if (serviceClass.isInterface()) {
                Distribution.Address address = ctx.getSetup().getDistribution().getAddress(serviceClass.getName());
                if (address != null) {
                    return ctx.getSetup().getWSClient().getPort(address.url, serviceClass, ctx.getModuleId());
                }
            }

            ServiceInfo<T> helper = ServiceInfo.getServiceHelper(serviceClass);
            T t = helper.newInstance();
            helper.postConstruct(ctx, moduleId, t);
            return t;
        } catch (BGException e) {
            // A BGException passes through unwrapped; any other exception is wrapped once in
            // BGException.
            throw e;
        } catch (Exception e) {
            throw new BGException(e);
        }
    }
}
