/*
 * Web action returning the module's whole geographic code tree through a GeographicCodeManager.
 * The manager is created in a @PostConstruct step from the action's connection and module id.
 */
package ru.seltevo.bgbilling.kernel.base.phone.server.action;

import javax.annotation.PostConstruct;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.GeographicCode;
import ru.seltevo.bgbilling.kernel.base.phone.server.bean.GeographicCodeManager;
import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;

public class ActionGeographicCode
    extends AbstractAction
{
    private GeographicCodeManager gcm;

    @PostConstruct
    protected void init()
    {
        gcm = new GeographicCodeManager( con, mid );
    }

    public GeographicCode execute()
        throws BGException
    {
        return gcm.getTree();
    }
}
