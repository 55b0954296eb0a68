/*
 * Builds a pooled JDBC connection source from a URL, credentials and a parameter map. It returns a
 * commons-dbcp DriverAdapterCPDS behind the ConnectionPoolDataSource interface. The pool limits
 * come from the maxActive and maxIdle parameters, or from the class defaults when those are
 * absent. Driver logging is routed into log4j only when the Connection logger has debug enabled.
 */
package ru.seltevo.common.server.jdbc;

import java.sql.Connection;

import javax.sql.ConnectionPoolDataSource;

import org.apache.commons.dbcp.cpdsadapter.DriverAdapterCPDS;
import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.logging.LoggingPrintWriter;

public class DataSourceFactory {

    private static final int MAX_IDLE_DEFAULT = 20;
    private static final int MAX_ACTIVE_DEFAULT = 300;

    /**
     * @param params параметры соединения, ожидаются значения driver, maxActive, maxIdle
     */
    public static ConnectionPoolDataSource newConnectionPoolDataSource(
            String url, String user, String pswd, ParameterMap params) throws BGException {
        try {
            DriverAdapterCPDS adapter = new DriverAdapterCPDS();
            adapter.setUrl(url);
            adapter.setUser(user);
            adapter.setPassword(pswd);
            // A missing "driver" parameter leaves the driver unset, so the adapter is left to find
            // a driver for the URL on its own.
            String driver = params.get("driver", null);
            if (driver != null) {
                adapter.setDriver(driver);
            }
            adapter.setMaxActive(params.getInt("maxActive", MAX_ACTIVE_DEFAULT));
            adapter.setMaxIdle(params.getInt("maxIdle", MAX_IDLE_DEFAULT));

            // The debug check is made once, at build time, so raising the java.sql.Connection
            // logger to debug later does not add a log writer to an adapter already returned.
            Category cat = Logger.getLogger(Connection.class);
            if(cat.isDebugEnabled()) {
                adapter.setLogWriter(new LoggingPrintWriter(System.out, cat, Level.DEBUG));
            }
            return adapter;
        } catch (ClassNotFoundException e) {
            // setDriver loads the named class, so an unknown driver name is the only source of
            // this exception here; it is rethrown as BGException carrying that name.
            throw new BGException("Driver not found: " + params.get("driver", null), e);
        }
    }
}
