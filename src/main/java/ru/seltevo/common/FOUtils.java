package ru.seltevo.common;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;

import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.render.Renderer;
import org.apache.fop.render.java2d.Java2DRendererConfigurator;
import org.w3c.dom.Node;

/**
 * Shared entry point for FOP rendering; one factory with the bundled configuration serves all
 * callers.
 */
public class FOUtils {
    public static final String RENDER_PDF = "application/pdf";
    public static final String RENDER_RTF = "application/rtf";
    public static final String RENDER_AWT = "application/X-fop-awt-preview";
    public static final String RENDER_PRINT = "application/X-fop-print";

    private static FopFactory fopFactory;

    static {
        fopFactory = null;
        fopFactory = FopFactory.newInstance();

        try {
            // The configuration is loaded from the classpath root relative to the FOP library's
            // own class loader; a missing resource aborts class initialisation, so every later
            // call fails with NoClassDefFoundError.
            try (InputStream in = fopFactory.getClass().getResourceAsStream("/fop-conf/fop.xconf")) {
                if (in == null) {
                    throw new RuntimeException("fop config not available");
                }

                DefaultConfigurationBuilder dcb = new DefaultConfigurationBuilder();
                fopFactory.setUserConfig(dcb.build(in));

                // Font paths in the configuration resolve against the fonts folder of the class path
                // (a folder or a jar).
                fopFactory.getFontManager().setFontBaseURL(fopFactory.getClass().getResource("/ru/seltevo/fonts").toExternalForm());
            }
        }
        catch (Exception ex) {
            // Any failure here is wrapped unchecked, so the class cannot be loaded without a
            // working FOP setup.
            throw new RuntimeException("fop library initialization error", ex);
        }
    }

    /**
     * Each document should get its own user agent; it carries per-render state such as a renderer
     * override.
     */
    public static FOUserAgent newFOUserAgent() {
        return fopFactory.newFOUserAgent();
    }

    /*
     * Далее все методы, связанные с получением результата трансформации. Результат трансформации - DefaultHandler, обрабатывающий SAX-события FOP-дерева.
     */
    public static SAXResult renderSAXResult(OutputStream outputStream, String outputFormat) throws FOPException {
        // The output format must be one of the RENDER_* MIME types or another type FOP knows,
        // otherwise newFop throws.
        Fop fop = fopFactory.newFop(outputFormat, outputStream);
        return new SAXResult(fop.getDefaultHandler());
    }

    public static SAXResult renderSAXResult(FOUserAgent userAgent, String outputFormat) throws FOPException {
        Fop fop = fopFactory.newFop(outputFormat, userAgent);
        return new SAXResult(fop.getDefaultHandler());
    }

    /**
     * A new TransformerFactory on every call keeps no shared state between renders, at the cost of
     * factory lookup each time.
     */
    private static Transformer newTransformer(Source xslt) throws TransformerConfigurationException {
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        return transformerFactory.newTransformer(xslt);
    }

    /**
     * Identity transformer: the source is already XSL-FO and is only streamed into FOP's handler.
     */
    private static Transformer newTransformer() throws TransformerConfigurationException {
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        return transformerFactory.newTransformer();
    }

    public static void render(Source xml, Source xslt, OutputStream outputStream, String outputFormat) throws FOPException, TransformerException {
        newTransformer(xslt).transform(xml, renderSAXResult(outputStream, outputFormat));
    }

    public static void render(Source fo, OutputStream outputStream, String outputFormat) throws FOPException, TransformerException {
        newTransformer().transform(fo, renderSAXResult(outputStream, outputFormat));
    }

    /**
     * Формирует документ используя Renderer. Этот механизм может использоваться для отображения (не для вывода на печать!)
     * BufferedImage
     * 
     * @param renderer — экземпляр {@link Renderer}
     * @param xml
     * @param xslt
     * @throws FOPException
     * @throws TransformerException
     */
    public static void render(Source xml, Source xslt, Renderer renderer, String outputFormat) throws FOPException, TransformerException {
        // конфигурируем UserAgent под renderer
        FOUserAgent fua = renderer.getUserAgent() != null ? renderer.getUserAgent() : newFOUserAgent();

        // The renderer and the agent must point at each other, so a renderer without an agent gets
        // a fresh one here.
        renderer.setUserAgent(fua);

        // конфигурируем коллбеки renderer'а
        fua.setRendererOverride(renderer);
        // Configures the renderer from the factory's user configuration; it must run after the
        // agent is attached.
        Java2DRendererConfigurator rc = new Java2DRendererConfigurator(fua);
        rc.configure(renderer);

        // The transform drives FOP, which calls the overriding renderer rather than writing a
        // stream.
        newTransformer(xslt).transform(xml, renderSAXResult(fua, outputFormat));
    }

    /**
     * Формирует документ используя Renderer. Этот механизм может использоваться для отображения (не для вывода на печать!)
     * BufferedImage
     * 
     * @param renderer — экземпляр {@link Renderer}
     * @param fo
     * @throws FOPException
     * @throws TransformerException
     */
    public static void render(Source fo, Renderer renderer, String outputFormat) throws FOPException, TransformerException {
        // конфигурируем UserAgent под renderer
        FOUserAgent fua = renderer.getUserAgent() != null ? renderer.getUserAgent() : newFOUserAgent();

        renderer.setUserAgent(fua);

        // конфигурируем коллбеки renderer'а
        fua.setRendererOverride(renderer);
        Java2DRendererConfigurator rc = new Java2DRendererConfigurator(fua);
        rc.configure(renderer);

        newTransformer().transform(fo, renderSAXResult(fua, outputFormat));
    }

    /**
     * Формирует документ используя Renderer. Этот механизм может использоваться для отображения (не для вывода на печать!)
     * BufferedImage
     * 
     * @param renderer — экземпляр {@link Renderer}
     * @param fo
     * @throws FOPException
     * @throws TransformerException
     */
    public static void render(Node fo, Renderer renderer, String outputFormat) throws FOPException, TransformerException {
        // Wraps the DOM node so it goes through the identity-transform path.
        render(new DOMSource(fo), renderer, outputFormat);
    }
}
