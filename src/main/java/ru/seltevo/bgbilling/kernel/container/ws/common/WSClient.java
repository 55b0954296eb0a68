/*
 * Base class for SOAP clients that builds JAX-WS ports for service interfaces annotated with
 * WebService. Each request is keyed by URL, interface, module and mid. The resulting Service and
 * its endpoint address are cached either per instance or, when the constructor asks for it, in a
 * map shared by all such instances. On a cache miss the namespace, service name and module path
 * are derived from the interface's annotation and package, and a Service is created from the
 * endpoint's WSDL with a handler resolver supplied by the subclass. getPort then sets up each port
 * with session maintenance, the endpoint address and a gzip Accept-Encoding header.
 */
package ru.seltevo.bgbilling.kernel.container.ws.common;

import com.sun.xml.ws.model.RuntimeModeler;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jws.WebService;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;
import javax.xml.ws.handler.HandlerResolver;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.soap.MTOM;
import javax.xml.ws.soap.MTOMFeature;

import ru.seltevo.common.Utils;

public abstract class WSClient {

    /**
     * Passes a null module, which is replaced only when the interface lives under one of the two
     * package prefixes handled in getService.
     */
    protected <T> T getPort(String url, Class<T> iface, int mid) {
        return getPort(url, iface, null, mid);
    }

    /**
     * Cache key; equals and hashCode cover all four fields, so identical requests share one cached
     * Service. The key holds the caller's module, not the one derived from the package.
     */
    protected class WSKey {
        final String url;
        final Class<?> iface;
        final String module;
        final int mid;

        public WSKey(
                String url,
                Class<?> iface,
                String module,
                int mid) {
            super();
            this.url = url;
            this.iface = iface;
            this.module = module;
            this.mid = mid;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((iface == null) ? 0 : iface.hashCode());
            result = prime * result + mid;
            result = prime * result + ((module == null) ? 0 : module.hashCode());
            result = prime * result + ((url == null) ? 0 : url.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            WSKey other = (WSKey) obj;
            if (iface == null) {
                if (other.iface != null)
                    return false;
            } else if (!iface.equals(other.iface))
                return false;
            if (mid != other.mid)
                return false;
            if (module == null) {
                if (other.module != null)
                    return false;
            } else if (!module.equals(other.module))
                return false;
            if (url == null) {
                if (other.url != null)
                    return false;
            } else if (!url.equals(other.url))
                return false;
            return true;
        }
    }

    protected class WSService{
        final Service service;
        final String endpointAddress;

        public WSService(Service service, String endpointAddress) {
            super();
            this.service = service;
            this.endpointAddress = endpointAddress;
        }
    }

    /**
     * Shared by every instance constructed with staticCache set to true.
     */
    private static final Map<WSKey, WSService> SERVICE_MAP = new ConcurrentHashMap<>();

    private final Map<WSKey, WSService> serviceMap;

    protected WSClient() {
        this(false);
    }

    /**
     * With true, services created by any such client are reused across instances; with false, each
     * client keeps its own cache.
     */
    protected WSClient(boolean staticCache) {
        if(staticCache) {
            serviceMap = SERVICE_MAP;
        } else {
            serviceMap = new ConcurrentHashMap<>();
        }
    }

    protected WSService getService(WSKey key) {
        return serviceMap.get(key);
    }

    protected void putService(WSKey key, WSService service) {
        serviceMap.put(key, service);
    }

    protected WSService getService(String url, Class<?> iface, String module, int mid) throws MalformedURLException {
        return getService(new WSKey(url, iface, module, mid), url, iface, module, mid);
    }

    /**
     * Only the first request for a key builds a Service; later calls return the cached one without
     * touching the interface annotations.
     */
    protected WSService getService(WSKey key, String url, Class<?> iface, String module, int mid) throws MalformedURLException {
        WSService result = getService(key);

        if (result != null) {
            return result;
        }

        // The interface must carry WebService; otherwise IllegalArgumentException is thrown before
        // anything is cached.
        WebService service = iface.getAnnotation(WebService.class);
        if (service == null) {
            throw new IllegalArgumentException("WebService annotation not found!");
        }
        String n = service.targetNamespace();
        if (Utils.isEmptyString(n)) {
            // With no targetNamespace, the namespace is computed from the interface package by the
            // JAX-WS runtime.
            n = RuntimeModeler.getNamespace(iface.getPackage().getName());
        }
        String s = service.serviceName();
        if(Utils.isEmptyString(s)) {
            s = iface.getSimpleName();
        }
        // The last path segment is always the interface's simple name, even when serviceName
        // differs.
        String name = iface.getSimpleName();

        // the module path is derived from the interface package
        String ifaceName = iface.getName();
        if (ifaceName.startsWith("ru.seltevo.bgbilling.")) {
            // For example, ru.seltevo.bgbilling.modules.x.common.service.FooService gives
            // ru.seltevo.bgbilling.modules.x. Here 15 is the length of ".common.service" and 7 is
            // the length of ".common". For other packages, the caller's module is used unchanged.
            module = ifaceName.substring(0, ifaceName.length() - iface.getSimpleName().length() - 1);

            if(module.endsWith(".common.service")) {
                module = module.substring(0, module.length() - 15);
            } else if(module.endsWith(".common")) {
                module = module.substring(0, module.length() - 7);
            }
        } else if (ifaceName.startsWith("ru.seltevo.oss.") ) {
            // Applies the same suffix stripping as above to ru.seltevo.oss. packages.
            module = ifaceName.substring(0, ifaceName.length() - iface.getSimpleName().length() - 1);

            if(module.endsWith(".common.service")) {
                module = module.substring(0, module.length() - 15);
            } else if(module.endsWith(".common")) {
                module = module.substring(0, module.length() - 7);
            }
        }

        // For example, <url>/ru.seltevo.bgbilling.modules.x/3/FooService. When mid is 0 or less, the
        // mid segment is left out.
        String endpointAddress = url + "/" + module + "/"
                + (mid > 0 ? mid + "/" : "")
                + name;
        // Creating the Service reads the WSDL from the endpoint. The QName must match the service
        // declared there.
        Service webService = Service.create(new URL(endpointAddress + "?wsdl"), new QName(n, s));
        // Set on the Service before any port is made, so every port it creates uses the subclass's
        // handlers.
        webService.setHandlerResolver(newHandlerResolver(webService));

        result = new WSService(webService, endpointAddress);

        putService(key, result);

        return result;
    }

    /**
     * Returns a new port on every call, built from the cached Service. Only MalformedURLException
     * is caught; other runtime failures propagate to the caller.
     */
    protected <T> T getPort(String url, Class<T> iface, String module, int mid) {
        try {
            WSKey key = new WSKey(url, iface, module, mid);

            WSService service = getService(key, url, iface, module, mid);
            Service webService = service.service;

            MTOMFeature mtomFeature = null;
            // MTOM is enabled only when the interface itself is annotated, using that annotation's
            // enabled flag and threshold.
            MTOM mtom = iface.getAnnotation(MTOM.class);
            if(mtom != null) {
                mtomFeature = new MTOMFeature(mtom.enabled(), mtom.threshold());
            }

            T port;
            if(mtomFeature != null) {
                port = webService.getPort(iface, mtomFeature);
            } else {
                port = webService.getPort(iface);
            }

            Map<String, Object> requestContext = ((BindingProvider) port).getRequestContext();
            // Keeps the HTTP session (cookies) across calls made through this port.
            requestContext.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, true);
            // Overrides the address given in the WSDL with the one built from url, module and mid.
            requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, service.endpointAddress);
            Map<String, List<String>> httpHeaders = new HashMap<String, List<String>>();
            // Asks the server to gzip its responses.
            httpHeaders.put("Accept-Encoding", Collections.singletonList("gzip"));
            requestContext.put(MessageContext.HTTP_REQUEST_HEADERS, httpHeaders);

            return port;
        } catch (MalformedURLException e) {
            // A malformed URL is only printed, so callers receive null and must check for it.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Called once for each newly created Service, not for each port.
     */
    public abstract HandlerResolver newHandlerResolver(Service service);
}
