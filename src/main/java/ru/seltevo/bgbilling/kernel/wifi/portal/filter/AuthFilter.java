/*
 * Servlet filter that redirects clients not registered as alive in the shared WiFiManager to
 * /auth.do, while still letting through the login path, the password-reminder path and static
 * resources. init must run first, because it reads the manager from the servlet context attribute
 * "manager". For each request, doFilter saves any "target" parameter in the session as
 * "originalTarget", so ActionAuth can send the user there after login. It then either sends the
 * redirect or passes the request down the chain.
 */
package ru.seltevo.bgbilling.kernel.wifi.portal.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ru.seltevo.bgbilling.kernel.wifi.GlobalConfig;
import ru.seltevo.bgbilling.kernel.wifi.WiFiManager;
import ru.seltevo.bgbilling.kernel.wifi.common.WiFiUtil;
import ru.seltevo.bgbilling.server.util.ServletUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.logging.NestedContext;

public class AuthFilter implements Filter {
    /**
     * Set in init and used there only to reach the "manager" attribute.
     */
    ServletContext context = null;
    private WiFiManager manager = null;

    public void destroy() {

    }

    public void doFilter(ServletRequest req, ServletResponse resp,
            FilterChain chain) throws IOException, ServletException {
        // The logging context is pushed for every request and popped in finally, so an exception
        // from the chain cannot leave it on the stack.
        NestedContext.push("portal");
        try {
            HttpServletRequest request = (HttpServletRequest) req;
            HttpServletResponse response = (HttpServletResponse) resp;
            
            // сохранить оригинального запрашиваемый адрес 
            String target = request.getParameter("target");
            // An empty or missing target leaves any earlier saved value in place.
            if( !Utils.isEmptyString( target ) )
            	request.getSession().setAttribute( "originalTarget", target );
            
            // doAuth returns true once it has sent a redirect; the chain must not run then,
            // because the response is already committed.
            if (!doAuth(request, response)){
                chain.doFilter(request, response);
            }
        }
        finally 
        {
            NestedContext.pop();
        }
    }

    private boolean doAuth(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        GlobalConfig cfg = GlobalConfig.getGlobalConfig();
        String ip = ServletUtils.getIpFromHeader(request, cfg.getHeaderNameRemoteAddress());
        // The URI is lowercased so the suffix checks also match names such as "/img/LOGO.PNG". All
        // ten conditions must hold for a redirect: a logged-out client asking for "/index.do" is
        // sent to "/auth.do", but "/auth.do" itself passes, which keeps the redirect from looping.
        String uri = request.getRequestURI().toLowerCase();
        if (!isUserLoged(ip) &&
            !uri.startsWith("/auth") &&
            !uri.endsWith(".css") &&
            !uri.endsWith(".jpg") &&
            !uri.endsWith(".gif") &&
            !uri.endsWith(".html") &&
            !uri.endsWith(".shtml") &&
            !uri.startsWith("/password.do") &&
            !uri.endsWith(".js") &&
            !uri.endsWith(".png")           
            ){
            response.sendRedirect("/auth.do");
            return true;
        }
        return false;
    }
    

    public void init(FilterConfig cfg) throws ServletException {
        context = cfg.getServletContext();
        manager = (WiFiManager) context.getAttribute("manager");
    }

    /**
     * The address string is converted with WiFiUtil.getIp before the manager is asked whether it
     * is alive, with false passed as the second argument.
     */
    private boolean isUserLoged(String ip){
        return manager.isIpAlive(WiFiUtil.getIp(ip), false);
    }

}
