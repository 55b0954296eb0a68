/*
 * Passes every HTTP request to an ApiWsHandler built once in init from the servlet context. If
 * building it fails, the error is logged and the handler stays null. Every request then gets 404,
 * exactly as when api.enable is off.
 */
package ru.seltevo.bgbilling.server.api;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Шлюз API: /api/&lt;module&gt;[/&lt;mid&gt;]/&lt;Endpoint&gt; обслуживает {@link ApiWsHandler}
 * (SOAP и ?wsdl), пока в конфигурации ядра api.enable=1.
 */
public class ApiServlet
        extends HttpServlet
{
    private static final Logger logger = Logger.getLogger( ApiServlet.class );

    private ApiWsHandler apiWsHandler = null;

    @Override
    public void init()
    {
        try
        {
            // A BGException here is logged rather than rethrown, so the servlet still starts but
            // the API answers only with errors.
            apiWsHandler = new ApiWsHandler( getServletContext() );
        }
        catch( BGException e )
        {
            logger.error( e.getMessage(), e );
        }
    }

    @Override
    protected void service( HttpServletRequest request, HttpServletResponse response )
        throws ServletException, IOException
    {
        // api.enable проверяется на каждый запрос: обработчик кэширует уже созданные точки
        if( apiWsHandler == null || !Setup.getSetup().getBoolean( "api.enable", false ) )
        {
            // Returns without calling the handler; the client gets the same 404 whether the flag
            // is off or the handler was never built.
            response.sendError( HttpServletResponse.SC_NOT_FOUND, "API is disabled (api.enable)" );
            return;
        }
        apiWsHandler.handle( request, response );
    }
}
