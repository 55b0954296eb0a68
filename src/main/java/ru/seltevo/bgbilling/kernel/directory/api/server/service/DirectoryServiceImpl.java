/*
 * Exposes one SOAP web service operation, bound to the DirectoryService endpoint interface. It
 * returns the version number of a directory for a given item class and module by passing the
 * request straight to ServerDirectoryFactory.
 */
package ru.seltevo.bgbilling.kernel.directory.api.server.service;

import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.directory.api.common.service.DirectoryService;
import ru.seltevo.bgbilling.kernel.directory.api.server.ServerDirectoryFactory;
import ru.seltevo.common.model.Id;

@WebService(
        endpointInterface = "ru.seltevo.bgbilling.kernel.directory.api.common.service.DirectoryService")
public class DirectoryServiceImpl
    extends AbstractService
    implements DirectoryService
{
    @Override
    public long getVersion(
            Class<? extends Id> directoryItemClass,
            int moduleId)
        throws BGException
    {
        return ServerDirectoryFactory.getVersion( directoryItemClass, moduleId );
    }
}
