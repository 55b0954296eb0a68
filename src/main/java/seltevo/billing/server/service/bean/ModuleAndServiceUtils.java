/*
 * Keeps the old class name working: the constructor only passes the connection on to
 * ModuleAndServiceManager.
 */
package seltevo.billing.server.service.bean;

import java.sql.Connection;

/**
 * Старое название класса.
 *
 * @deprecated
 */
@Deprecated
public class ModuleAndServiceUtils extends ModuleAndServiceManager
{
    /**
     * @deprecated
     */
    @Deprecated
    public ModuleAndServiceUtils( Connection con )
    {
        super( con );
    }
}
