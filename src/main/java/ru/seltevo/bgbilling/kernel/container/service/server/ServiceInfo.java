/*
 * Keeps one cached helper per service class and uses it to build and run service objects. For an
 * interface, it finds the local implementation by a package naming convention. The helper's
 * postConstruct fills AbstractService fields from the server context before the base managed-bean
 * step. invoke wraps a single reflective method call between that set-up, a context commit and the
 * pre-destroy step.
 */
package ru.seltevo.bgbilling.kernel.container.service.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.container.managed.ManagedBeanInfo;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.server.util.Setup;

public class ServiceInfo<B> extends ManagedBeanInfo<B> {

    private static final Logger logger = Logger.getLogger(ServiceInfo.class);

    private static final ConcurrentMap<Class<?>, ServiceInfo<?>> helpers = new ConcurrentHashMap<Class<?>, ServiceInfo<?>>();

    /**
     * Maps a.b.common.service.Foo to a.b.server.service.FooImpl, a.b.common.Foo to
     * a.b.server.FooImpl, and any other a.b.Foo to a.b.server.FooImpl.
     */
    private static Class<?> getImplementorClass(Class<?> iface) throws ClassNotFoundException {
        StringBuilder name = new StringBuilder(iface.getName());
        String simpleName = iface.getSimpleName();
        // Cuts off the simple name and its dot, leaving the package; a.b.common.Foo becomes
        // a.b.common.
        name.setLength(name.length() - simpleName.length() - 1);
        if (name.toString().endsWith(".common.service")) {
            // 15 is the length of .common.service, and 7 below is the length of .common.
            name.setLength(name.length() - 15);
            name.append(".server.service.").append(simpleName).append("Impl");
        } else if (name.toString().endsWith(".common")) {
            name.setLength(name.length() - 7);
            name.append(".server.").append(simpleName).append("Impl");
        } else {
            // попробуем просто добавить к пакету часть server
            // имя класса будет с суффиксом Impl
            name.append(".server.").append(simpleName).append("Impl");
        }
        return Class.forName(name.toString());
    }

    @SuppressWarnings("unchecked")
    public static <B> ServiceInfo<B> getServiceHelper(Class<B> clazz) {
        ServiceInfo<B> helper = (ServiceInfo<B>) helpers.get(clazz);
        if (helper == null) {
            Class<?> implementorClass = clazz;
            if (clazz.isInterface()) {
                try {
                    implementorClass = getImplementorClass(clazz);

                    // Reuses a helper already cached for the implementation and also files it
                    // under the interface key, so the next lookup finds it directly.
                    helper = (ServiceInfo<B>) helpers.get(implementorClass);
                    if (helper != null) {
                        helpers.putIfAbsent(clazz, helper);
                    }
                } catch (ClassNotFoundException e) {
                    // If no implementation class is found, implementorClass stays the interface
                    // and the helper below is built over it.
                    logger.error(e.getMessage(), e);
                }
            }
            if (helper == null) {
                // The helper is cached under the requested class only, so a later lookup by the
                // implementation class builds its own helper.
                helpers.putIfAbsent(clazz, helper = new ServiceInfo<B>((Class<B>) implementorClass));
            }
        }

        return helper;
    }

    public ServiceInfo(Class<B> clazz) {
        super(clazz);
    }
    static final Pattern patternSlash = Pattern.compile("/");

    /**
     * Вызов метода сервиса.
     *
     * @param setup - глобальная настройка системы.
     * @param t - экземпляр сервиса.
     * @param m - метод.
     * @param args - аргументы метода.
     * @param moduleId - номер модуля.
     * @param userId - номер пользователя.
     * @return - после вызова метода, возвращает результат работы метода.
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public Object invoke(ServerContext ctx, Setup setup, B t, Method m, Object[] args, int moduleId, int userId) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        try {
            postConstruct(ctx, moduleId, t);
            try {
                // Commit only follows a normal return. If the method throws, its
                // InvocationTargetException passes out unchanged and nothing is committed.
                Object result = m.invoke(t, args);
                ctx.commit();
                return result;
            } finally {
                // Runs whether or not the call or the commit succeeded.
                preDestroy(t);
            }
        } catch (InvocationTargetException e) {
            throw e;
        } catch (Exception e) {
            // Failures from set-up, commit, pre-destroy or reflective access all come out wrapped
            // in InvocationTargetException, so callers handle one type.
            throw new InvocationTargetException(e);
        }
    }

    @Override
    public void postConstruct(ServerContext ctx, int moduleId, B t) throws Exception {
        if (t instanceof AbstractService) {
            AbstractService service = (AbstractService) t;
            service.context = ctx;
            service.setup = ctx.getSetup();
            service.userId = ctx.getUserId();
            service.connectionSet = ctx.getConnectionSet();
            // With moduleId 0 or below, the module id and module settings keep whatever values
            // they held before.
            if (moduleId > 0) {
                service.moduleId = moduleId;
                // When the module is the context's own, its already loaded settings are reused
                // instead of asking Setup again.
                if (moduleId == ctx.getModuleId()) {
                    service.moduleSetup = ctx.getModuleSetup();
                } else {
                    service.moduleSetup = service.setup.getModuleSetup(moduleId);
                }
            }
        }

        super.postConstruct(ctx, moduleId, t);
    }
}
