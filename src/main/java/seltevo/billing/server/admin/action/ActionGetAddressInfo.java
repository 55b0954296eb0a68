/*
 * Fills the reply with the address lists built by ActionBase.buildAddressesLists and adds nothing
 * else.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;

public class ActionGetAddressInfo extends ActionBase
{

    @Override
    public void doAction() throws SQLException, BGException
    {
        buildAddressesLists();
    }
}
