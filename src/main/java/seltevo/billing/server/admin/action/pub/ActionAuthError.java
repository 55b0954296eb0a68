/*
 * Renders the login error page from request attributes set earlier: the error id and user name,
 * plus the lock moment and seconds left when an account lock time is present.
 */
package seltevo.billing.server.admin.action.pub;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionAuthError extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        Date lockTime = (Date)request.getAttribute( "lockTime" );

        Element errorElement = createElement(rootNode, "error");
        rootNode.setAttribute("status", "error");
        errorElement.setAttribute("id", (String)request.getAttribute("error"));

        if( lockTime != null ) {
            SimpleDateFormat sdf = new SimpleDateFormat( "dd.MM.yyyy HH:mm:ss" );
        	errorElement.setAttribute("lockTime", sdf.format( lockTime ) );
        	// Integer division truncates: a lock ending 90.7 s from now gives 90, and a lock
        	// already passed gives a negative value.
        	errorElement.setAttribute("lockSeconds", String.valueOf( (lockTime.getTime() - new Date().getTime())/1000 ));
        }

        errorElement.setAttribute("userName", (String)request.getAttribute("userName"));

        rootNode.setAttribute("xslt", "error.xsl");
    }
}
