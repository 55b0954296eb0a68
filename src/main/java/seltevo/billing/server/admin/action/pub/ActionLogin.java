/*
 * Shows the login form by only pointing the response at the login stylesheet, adding no data.
 */
package seltevo.billing.server.admin.action.pub;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Вывод формы ввода логина.
 */
public class ActionLogin extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
    	rootNode.setAttribute("xslt", "login.xsl");
    }
}
