/*
 * Defines one kind of injectable resource: borrow produces it for a bean field, commit finishes
 * its work and recycle releases it.
 */
package ru.seltevo.bgbilling.kernel.container.resource;

import javax.annotation.Resource;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ContainerContext;

public interface ResourceAdapter<R>
{
    R borrow(ContainerContext ctx, int moduleId, Resource resource, Class<?> clazz, Class<?> resourceClazz,
             Class<?> fieldClass, Object bean)
        throws BGException;

    void commit(R resource);

    void recycle(R resource);
}
