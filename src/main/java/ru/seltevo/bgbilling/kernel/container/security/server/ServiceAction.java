/*
 * Decides whether an incoming SOAP call falls under a configured service rule. The constructor
 * reads the rule from an XML element: a name, an optional bar-separated list of operation names,
 * and eq or regexp child elements that each pair an XPath path with an expected value. isCoincide
 * first filters by operation name and then requires every body condition to hold. Each condition
 * evaluates its path against the SOAP body through its own pool of compiled expressions, built
 * with the action's namespace context.
 */
package ru.seltevo.bgbilling.kernel.container.security.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.namespace.NamespaceContext;
import javax.xml.soap.SOAPBody;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.util.Pool;

class ServiceAction extends ModuleAction {

    private static final Logger logger = Logger.getLogger(ServiceAction.class);

    /**
     * Hands out compiled expressions for one path, since an XPathExpression is not safe to share
     * between threads; each check takes one and gives it back when done.
     */
    class XPathPool extends Pool<XPathExpression> {

        private final String expression;
        /**
         * Set after the first failed compile. It is volatile so other threads see it, and from
         * then on create returns null without compiling the path again.
         */
        private volatile boolean error = false;

        public XPathPool(String expression) {
            this.expression = expression;
        }

        @Override
        protected XPathExpression create() {
            if (error) {
                return null;
            }

            try {
                XPathFactory factory = XPathFactory.newInstance();
                XPath xPath = factory.newXPath();
                // Reads the enclosing action's namespace context, so prefixes in the configured
                // path resolve against it.
                xPath.setNamespaceContext(namespaceContext);

                return xPath.compile(expression);
            } catch (Exception ex) {
                error = true;

                logger.error(ex.getMessage(), ex);

                return null;
            }
        }
    }

    interface Coincide {

        boolean isCoincide(String operation, SOAPBody body);
    }

    final NamespaceContext namespaceContext;
    final String name;
    final Set<String> operations;
    final List<Coincide> coincides;

    class EqCoincide implements Coincide {

        private final XPathPool pool;
        private final String value;

        public EqCoincide(String path, String value) {
            this.pool = new XPathPool(path);
            this.value = value;
        }

        @Override
        public boolean isCoincide(String operation, SOAPBody body) {
            XPathExpression expression = pool.take();
            if (expression == null) {
                return true;
            }

            try {
                // Takes the first matching node. Under DOM an element's getNodeValue is null, so
                // the path must end at an attribute or text node, such as @type or text(), for the
                // compare to succeed.
                Node node = (Node) expression.evaluate(body, XPathConstants.NODE);
                if (node == null) {
                    return false;
                }

                if (!value.equals(node.getNodeValue())) {
                    return false;
                }
            } catch (XPathExpressionException e) {
                logger.error(e.getMessage(), e);
                return false;
            } finally {
                // Returns the expression to the pool on every exit, including the false returns
                // and the logged evaluation error.
                pool.recycle(expression);
            }

            return true;
        }
    }

    class RegexpCoincide implements Coincide {

        private final XPathPool pool;
        private final Pattern pattern;

        public RegexpCoincide(String path, Pattern pattern) {
            this.pool = new XPathPool(path);
            this.pattern = pattern;
        }

        @Override
        public boolean isCoincide(String operation, SOAPBody body) {
            XPathExpression expression = pool.take();
            if (expression == null) {
                return true;
            }

            try {
                Node node = (Node) expression.evaluate(body, XPathConstants.NODE);
                if (node == null || node.getNodeValue() == null) {
                    return false;
                }

                // matches() needs the whole value to fit, so pattern \d+ accepts 123 but rejects
                // a123.
                if (!pattern.matcher(node.getNodeValue()).matches()) {
                    return false;
                }
            } catch (XPathExpressionException e) {
                logger.error(e.getMessage(), e);
                return false;
            } finally {
                pool.recycle(expression);
            }

            return true;
        }
    }

    public ServiceAction(NamespaceContext namespaceContext, Element service) {
        super(service);

        this.namespaceContext = namespaceContext;

        this.name = service.getAttribute("name");

        String operation = service.getAttribute("operation");
        List<Coincide> coincideList = new ArrayList<>();
        // Children other than eq and regexp are ignored, and list order is the order in which
        // conditions are checked.
        for (Element coincide : XMLUtils.elements(service.getChildNodes())) {
            if ("eq".equals(coincide.getNodeName())) {
                coincideList.add(new EqCoincide(coincide.getAttribute("path"), coincide.getAttribute("value")));
            } else if ("regexp".equals(coincide.getNodeName())) {
                // Compiled once here, so a bad regex fails construction of the action rather than
                // a later check.
                Pattern pattern = Pattern.compile(coincide.getAttribute("value"));
                coincideList.add(new RegexpCoincide(coincide.getAttribute("path"), pattern));
            }
        }

        if (Utils.notBlankString(operation)) {
            // Splits on a bar with any surrounding spaces. For example, "get | set||del" gives
            // get, set, an empty name and del; the next line drops the empty one, leaving three
            // names.
            this.operations = new HashSet<>(Arrays.asList(operation.split("\\s*\\|\\s*")));
            this.operations.remove("");
        } else {
            // null means the rule applies to any operation name.
            this.operations = null;
        }

        // null rather than an empty list lets isCoincide skip body checks entirely.
        this.coincides = (coincideList.size() > 0 ? coincideList : null);
    }

    public boolean isCoincide(String operation, SOAPBody body) {
        // The cheap name test runs first, so XPath evaluation only happens for listed operations.
        if (operations != null && !operations.contains(operation)) {
            return false;
        }

        if (coincides == null) {
            return true;
        }

        // The first false condition ends the loop, and the rest are not evaluated.
        for (int i = 0, size = coincides.size(); i < size; i++) {
            if (!coincides.get(i).isCoincide(operation, body)) {
                return false;
            }
        }

        return true;
    }
}
