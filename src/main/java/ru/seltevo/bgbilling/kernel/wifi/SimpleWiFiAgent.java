/*
 * Implements a WiFi agent that answers balance and password-reminder requests by calling actions
 * of a billing module on the billing server. Both operations go through request, which builds a
 * module Request with the configured module name, mid and login, sends it with the server
 * credentials from GlobalConfig, and turns an error status in the reply into BGException.
 * getBalance then reads the balance attribute. sendPasswords never throws BGException; it returns
 * either the server's message or the error text.
 */
package ru.seltevo.bgbilling.kernel.wifi;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.wifi.common.WiFiUtil;
import ru.seltevo.common.Utils;
import seltevo.billing.module.common.Request;

/**
 * Пример WiFi агента (часть модуля, обслуживающего хот-споты): баланс логина и напоминание пароля
 * запрашиваются у сервера биллинга действиями модуля (billing.server.moduleId):
 * <pre>
 * module=&lt;wifi.agent.module&gt;&amp;mid=&lt;id&gt;&amp;action=LoginBalance&amp;login=...   ответ &lt;data status="ok" balance="..."/&gt;
 * module=&lt;wifi.agent.module&gt;&amp;mid=&lt;id&gt;&amp;action=SendPassword&amp;login=...   ответ - сообщение
 * </pre>
 * Запуск: wifi.agent.class=ru.seltevo.bgbilling.kernel.wifi.SimpleWiFiAgent в файле настроек агента.
 */
public class SimpleWiFiAgent
    extends WiFiAgent
{
    @Override
    protected String getModuleName()
    {
        String module = GlobalConfig.getGlobalConfig().getOption( "wifi.agent.module" );
        // A missing or blank wifi.agent.module setting falls back to the module name "wifi".
        return Utils.isBlankString( module ) ? "wifi" : module;
    }

    /**
     * Запрос модулю; ошибка сервера - BGException с его сообщением.
     */
    private Document request( String action, String login )
        throws BGException
    {
        final GlobalConfig cfg = GlobalConfig.getGlobalConfig();
        Request request = new Request();
        request.setModule( getModuleName() );
        request.setAction( action );
        request.setAttribute( "mid", cfg.getMid() );
        request.setAttribute( "login", login );

        // The HTTPS or HTTP server address is chosen on each call from isUseHttps; both use the
        // same login and password.
        Document doc = WiFiUtil.getDocument( request, cfg.isUseHttps() ? cfg.getServerHttpsUrl() : cfg.getServerHttpUrl(), cfg.getServerLogin(), cfg.getServerPasswd() );
        // checkStatus is treated as returning null on success and an error text otherwise.
        String error = WiFiUtil.checkStatus( doc );
        if( error != null )
        {
            throw new BGException( error );
        }
        return doc;
    }

    @Override
    public double getBalance( final String login )
        throws BGException
    {
        Element data = request( "LoginBalance", login ).getDocumentElement();
        String balance = data.getAttribute( "balance" );
        if( Utils.isBlankString( balance ) )
        {
            throw new BGException( "No balance in the answer for login " + login );
        }
        // Accepts a decimal comma, so "12,50" parses as 12.5. Text that is not a number throws
        // NumberFormatException rather than BGException.
        return Double.parseDouble( balance.replace( ',', '.' ) );
    }

    @Override
    public String sendPasswords( final String login )
    {
        try
        {
            // Success and failure both come back as a plain string, so the caller receives the
            // error text the same way as a normal message.
            return Utils.getMessage( request( "SendPassword", login ) );
        }
        catch( BGException e )
        {
            return e.getMessage();
        }
    }
}
