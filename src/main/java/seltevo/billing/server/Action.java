/*
 * Defines server actions: callers pass setup, the root output element and the servlet objects to
 * init before doAction. commit and freeConnection finish the database work, and setOutputMode
 * selects one of the output modes below.
 */
package seltevo.billing.server;

import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.Setup;

public interface Action
{
	/**
	 * Values accepted by setOutputMode.
	 */
	public static final int OUTPUT_MODE_XSLT = 0;
	public static final int OUTPUT_MODE_JSP = 1;
	public static final int OUTPUT_MODE_JSON = 2;

	public static final String CLIENT_ID = "clientid";
	public static final String CONTRACT_CURRENT = "contract_current";
	public static final String CONTRACT_GENERAL = "contract_general";
	public static final String CONTRACT_LOGGED = "logged_as_cid";
	public static final String CONTRACT_SUBLIST = "contract_sublist";

    public void init(
        Setup setup,
        Element rootNode,
        HttpServletRequest request,
        HttpServletResponse response,
        ServletContext servletContext
    ) throws SQLException;

    public void doAction() throws Exception;
    public void commit();
    public void freeConnection();

    public void setOutputMode( int outputMode );
}
