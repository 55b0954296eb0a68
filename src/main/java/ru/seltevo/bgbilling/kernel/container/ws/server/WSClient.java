/*
 * Client used on the server side that adds login credentials to every outgoing SOAP request. The
 * user name and password are read once from system.username and system.password, and are empty
 * when absent. Each port's handler chain receives a single handler that writes them as attributes
 * of an auth header element, the element JaxWsHandler reads on the receiving side. Each outgoing
 * call is also logged at info level.
 */
package ru.seltevo.bgbilling.kernel.container.ws.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPHeader;
import javax.xml.ws.Service;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.HandlerResolver;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.PortInfo;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.apache.log4j.Logger;

import ru.seltevo.common.ParameterMap;

public final class WSClient
    extends
    ru.seltevo.bgbilling.kernel.container.ws.common.WSClient
{
    private static final Logger logger = Logger.getLogger(WSClient.class);

    private final String username;
    private final String password;

    public WSClient(ParameterMap params)
    {
        this(params, true);
    }
    
    /**
     * staticCache is passed unchanged to the parent constructor.
     */
    public WSClient(ParameterMap params, boolean staticCache)
    {
        super(staticCache);
        
        username = params.get("system.username", "");
        password = params.get("system.password", "");
    }

    @Override
    public <T> T getPort(String url, Class<T> iface, int mid)
    {
        // Delegates with null as the third argument.
        return getPort(url, iface, null, mid);
    }

    @Override
    public HandlerResolver newHandlerResolver(final Service webService)
    {
        // A fresh one-element handler list is built for each port; its handler is bound to the
        // given Service so that log lines show its WSDL location.
        return new HandlerResolver()
        {
            @Override
            public List<Handler> getHandlerChain(PortInfo portInfo)
            {
                List<Handler> result = new ArrayList<Handler>();

                result.add(new ServiceAuthenticationSOAPHandler(webService));
                return result;
            }
        };
    }

    class ServiceAuthenticationSOAPHandler
        implements SOAPHandler<SOAPMessageContext>
    {
        private final Service service;

        ServiceAuthenticationSOAPHandler(Service service)
        {
            this.service = service;
        }

        @Override
        public Set<QName> getHeaders()
        {
            return null;
        }

        @Override
        public void close(MessageContext context)
        {
        }

        @Override
        public boolean handleFault(SOAPMessageContext context)
        {
            return true;
        }

        @Override
        public boolean handleMessage(SOAPMessageContext context)
        {
            try
            {
                boolean outbound = (Boolean)context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);
                if (outbound)
                {
                    // The operation may be absent from the context; in that case only the location
                    // and service are logged.
                    QName operation = (QName)context.get(MessageContext.WSDL_OPERATION);
                    logger.info(service.getWSDLDocumentLocation() + " -> " + context.get(MessageContext.WSDL_SERVICE) + (operation != null ? ":" + operation.getLocalPart() : ""));

                    SOAPEnvelope se = context.getMessage().getSOAPPart().getEnvelope();
                    SOAPHeader sh = se.getHeader();

                    // A request without a header gets one, so the auth element always has a
                    // parent.
                    if (sh == null)
                    {
                        sh = se.addHeader();
                    }

                    SOAPFactory soapFactory = SOAPFactory.newInstance();
                    // Empty prefix, so the element's node name is "auth", which is the name the
                    // server handler compares against.
                    SOAPElement auth = soapFactory.createElement("auth", "", "http://ws.base.kernel.bgbilling.seltevo.ru/");

                    // Empty strings are sent when the parameters were not configured.
                    auth.setAttribute("user", username);
                    auth.setAttribute("pswd", password);
                    sh.addChildElement(auth);
                }
            }
            catch (SOAPException e)
            {
                // On failure the stack trace is printed and, because true is still returned, the
                // request goes out without the auth header.
                e.printStackTrace();
            }

            return true;
        }
    }
}
