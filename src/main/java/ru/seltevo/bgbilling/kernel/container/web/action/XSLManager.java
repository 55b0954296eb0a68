/*
 * Builds XSLT transformers for stylesheets under webroot/xsl/ and runs them, sending the result to
 * a stream, a DOM node, a SAX result, an HTTP response, an in-memory data source or an e-mail
 * attachment. When the setup key xslt.cache equals 1, compiled Templates are kept per file name in
 * a shared map and each call gets a fresh Transformer from them; otherwise the stylesheet is
 * parsed again on every call. The file-name-based operations go through getTransformer(String,
 * Map), which adds caller parameters and an optional encoding parameter. A transform overload then
 * writes the output, and failures are either logged or rethrown as BGException. For streams,
 * callers choose whether to write the output directly or wrap it in a zip holding a single entry
 * named fileName.
 */
package ru.seltevo.bgbilling.kernel.container.web.action;

import seltevo.billing.server.util.MailMsg;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

public class XSLManager {
    private static final Logger log = Logger.getLogger(XSLManager.class);
    public static final String xslPath = "webroot/xsl/";
    private static XSLManager instance;

    /**
     * The instance is created on the first call, so the setup is read at that moment, not at class
     * load.
     */
    public static final XSLManager getInstance() {
        if (instance == null) {
            instance = new XSLManager();
        }
        return instance;
    }

    /**
     * Set only in the constructor, so later changes to xslt.cache do not affect the singleton.
     */
    private boolean cacheTransformers = false;
    /**
     * Keyed by file name relative to xslPath and guarded by synchronizing on the map itself.
     * Entries are only ever added here, so an edited stylesheet is not re-read while caching is
     * on.
     */
    private final HashMap<String, Templates> templates = new HashMap<String, Templates>(32);

    private XSLManager() {
        cacheTransformers = Setup.getSetup().getInt("xslt.cache", 0) == 1;
    }

    /**
     * The path is relative, so it is resolved against the process working directory.
     */
    private final Templates newTemplates(String name) throws TransformerConfigurationException {
        TransformerFactory tFactory = TransformerFactory.newInstance();
        return tFactory.newTemplates(new StreamSource(new File(xslPath + name)));
    }

    private final Transformer newTransformer(String name) throws TransformerConfigurationException {
        Transformer transformer = null;

        TransformerFactory tFactory = TransformerFactory.newInstance();

        transformer = tFactory.newTransformer(new StreamSource(new File(xslPath + name)));
        // Sets the indent width used when the stylesheet turns output indenting on; the uncached
        // path has to set it on every new transformer.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount","2");

        return transformer;
    }

    private final Transformer getTransformer(String xsltFile) throws TransformerConfigurationException {
        Transformer transformer;
        if (cacheTransformers) {
            Templates template;
            // The lookup and insert share one lock, so concurrent first requests for the same file
            // compile it only once.
            synchronized (templates) {
                template = templates.get(xsltFile);
                if (template == null) {
                    template = newTemplates(xsltFile);
                    templates.put(xsltFile, template);
                }
            }
            // A new Transformer is made per call because a Templates object can be shared between
            // threads while a Transformer cannot.
            transformer = template.newTransformer();

            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount","2");
        } else {
            transformer = newTransformer(xsltFile);
        }

        // Stored as a stylesheet parameter so that the transform overloads can read the file name
        // back with getParameter for their error messages.
        transformer.setParameter("xsltFile", xsltFile);

        // I/O errors (e.g. the client closing the connection) are not logged
        transformer.setErrorListener(new ErrorListener() {
            @Override
            public void error(TransformerException e) throws TransformerException {
                // Walks the cause chain, starting below e itself, and returns without logging as
                // soon as a cause is an I/O exception or is a SAXException wrapping one. Anything
                // else is logged at error level.
                Throwable t = e;

                while (t.getCause() != null) {
                    t = t.getCause();

                    if (t instanceof SAXException) {
                        Exception x = ((SAXException) t).getException();

                        if (x instanceof IOException || x instanceof EOFException || x instanceof SocketException) {
                            return;
                        }
                    } else if (t instanceof IOException || t instanceof EOFException || t instanceof SocketException) {
                        return;
                    }
                }

                log.error(e.getMessage(), e);
            }

            @Override
            public void fatalError(TransformerException e) throws TransformerException {
                // Fatal errors and warnings get the same filtering as errors, so warnings are also
                // logged at error level.
                error(e);
            }

            @Override
            public void warning(TransformerException e) throws TransformerException {
                error(e);
            }
        });

        return transformer;
    }

    /**
     * Throws BGException for a null or empty name, and wraps stylesheet configuration failures
     * with the file name; a null params map is simply skipped.
     */
    public final Transformer getTransformer(String xsltFile, Map<String, Object> params) throws BGException {
        try {
            if (Utils.isEmptyString(xsltFile)) {
                throw new BGException("XSLT file name is empty!");
            }

            Transformer transformer = getTransformer(xsltFile);
            if (params != null) {
                for (Map.Entry<String, Object> e : params.entrySet()) {
                    transformer.setParameter(e.getKey(), e.getValue());
                }

            }
            Setup setup = Setup.getSetup();
            // Passed as a stylesheet parameter rather than an output property, so it only takes
            // effect if the stylesheet declares and uses an encoding parameter.
            String encoding = setup.get("xslt.output.encoding", null);
            if (encoding != null) {
                transformer.setParameter("encoding", encoding);
            }

            return transformer;
        } catch (TransformerConfigurationException ex) {
            throw new BGException("Error XSLT file " + xsltFile, ex);
        }
    }

    /**
     * Any failure is logged and swallowed, so the caller cannot tell whether the output is
     * complete.
     */
    public final void transform(Transformer transformer, Source doc, OutputStream out) {
        try {
            transformer.transform(doc, new StreamResult(out));
        } catch (Exception ex) {
            log.error("Error XSLT file " + transformer.getParameter("xsltFile"), ex);
        }
    }

    public final void transform(Transformer transformer, Source doc, Node out) {
        try {
            transformer.transform(doc, new DOMResult(out));
        } catch (Exception ex) {
            log.error("Error XSLT file " + transformer.getParameter("xsltFile"), ex);
        }
    }

    private final void transform(Transformer transformer, Source doc, Result out) {
        try {
            transformer.transform(doc, out);
        } catch (Exception ex) {
            log.error("Error XSLT file " + transformer.getParameter("xsltFile"), ex);
        }
    }

    /**
     * Unlike the other overloads, this one rethrows every failure, including an empty file name,
     * as BGException.
     */
    public final void transform(Source source, String xsltFile, Node out) throws BGException {
        try {
            Transformer transformer = getTransformer(xsltFile, null);
            transformer.transform(source, new DOMResult(out));
        } catch (Exception ex) {
            throw new BGException("Ошибка при обработке файла " + xsltFile, ex);
        }
    }

    public final void transform(Source source, String  xsltFile, SAXResult out) {
        try {
            Transformer transformer = getTransformer(xsltFile, null);
            transformer.transform(source, out);
        } catch (Exception ex) {
            log.error("Error XSLT file " + xsltFile, ex);
        }
    }


    /**
     * In zip mode fileName names both the entry and the download (fileName + ".zip"), so it must
     * be non-null. Otherwise contentType must be non-null, and errors are logged rather than
     * reported to the caller.
     */
    public void transform(HttpServletResponse response, String xsltFile, Source source,
            Map<String, Object> transformerParams, String contentType, String fileName, boolean zip) {
        try {
            Transformer transformer = getTransformer(xsltFile, transformerParams);

            OutputStream out = null;
            ZipOutputStream z = null;
            try {
                if (zip) {
                    // The content type passed in is ignored in zip mode.
                    response.setContentType("application/zip");
                    response.setHeader("Content-disposition", "filename=" + fileName + ".zip");

                    z = new ZipOutputStream(response.getOutputStream());
                    ZipEntry e = new ZipEntry(fileName);
                    z.putNextEntry(e);
                    out = z;
                } else {
                    if (fileName != null) {
                        response.setHeader("Content-disposition", "filename=" + fileName);
                    }
                    // Comes from the stylesheet's output settings, so the header charset matches
                    // the bytes the transformer writes. For example, "text/html" with UTF-8
                    // becomes "text/html; charset=UTF-8"; non-text types get no charset.
                    String encoding = transformer.getOutputProperty(OutputKeys.ENCODING);
                    if (contentType.startsWith("text")) {
                        contentType += "; charset=" + encoding;
                    }
                    response.setContentType(contentType);
                    response.setCharacterEncoding(encoding);
                    out = response.getOutputStream();
                }

                transform(transformer, source, new StreamResult(out));
            } finally {
                // The entry must be closed before the zip stream so that its data and the zip
                // trailer are written. Closing the zip stream also closes the response stream
                // beneath it.
                if (z != null) {
                    z.closeEntry();
                    z.flush();
                    z.close();
                }
                if (out != null) {
                    out.flush();
                    out.close();
                }
            }

        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
    }

    /**
     * The caller's stream is closed at the end in both modes, and in zip mode fileName must be
     * non-null.
     */
    public void transform(OutputStream out, String xsltFile, Source source,
            Map<String, Object> transformerParams, String fileName, boolean zip) {
        try {
            Transformer transformer = getTransformer(xsltFile, transformerParams);

            ZipOutputStream z = null;
            try {
                if (zip) {
                    z = new ZipOutputStream(out);
                    ZipEntry e = new ZipEntry(fileName);
                    z.putNextEntry(e);
                    // From here on, out refers to the zip wrapper, so the transform writes
                    // compressed data into the single entry.
                    out = z;
                }

                transform(transformer, source, new StreamResult(out));
            } finally {
                if (z != null) {
                    z.closeEntry();
                    z.flush();
                    z.close();
                }
                if (out != null) {
                    out.flush();
                    out.close();
                }
            }
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
    }

    /**
     * Buffers the whole result in memory, starting at 10 KB and growing as needed. In zip mode the
     * content type becomes application/zip whatever was passed in.
     */
    public DataSource transform(String xsltFile, Source source,
            Map<String, Object> params, String contentType, String fileName, boolean zip) throws BGException {
        try {
            Transformer transformer = getTransformer(xsltFile, params);

            ByteArrayOutputStream baos = new ByteArrayOutputStream(10240);
            OutputStream out = null;
            ZipOutputStream z = null;
            try {
                if (zip) {
                    contentType = "application/zip";

                    z = new ZipOutputStream(baos);
                    ZipEntry e = new ZipEntry(fileName);
                    z.putNextEntry(e);
                    out = z;
                } else {
                    String encoding = transformer.getOutputProperty(OutputKeys.ENCODING);
                    if (contentType.startsWith("text")) {
                        contentType += "; charset=" + encoding;
                    }
                    out = baos;
                }

                transform(transformer, source, new StreamResult(out));
            } finally {
                if (z != null) {
                    z.closeEntry();
                    z.flush();
                    z.close();
                }
                if (out != null) {
                    out.flush();
                    out.close();
                }
            }

            // Read only after the finally block has closed the zip, so the buffer already holds
            // the complete archive, trailer included.
            ByteArrayDataSource dataSource = new ByteArrayDataSource(baos.toByteArray(), contentType);

            if (fileName != null) {
                // The .zip suffix here matches the name used for HTTP downloads.
                if (zip) {
                    dataSource.setName(fileName + ".zip");
                } else {
                    dataSource.setName(fileName);
                }
            }

            return dataSource;
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Failures in transforming, building the message or sending it are logged and not thrown. An
     * empty or null subject is replaced by "REPORT".
     */
    public void transformAndSend(
            String xsltFile, Source source, Map<String, Object> params,
            String contentType, String fileName, boolean zip, String email, String emailSubject) {
        try {
            if (emailSubject == null || emailSubject.length() == 0) {
                emailSubject = "REPORT";
            }

            DataSource dataSource = transform(xsltFile, source, params, contentType, fileName, zip);
            // The message holds exactly one body part, the attachment, with no text part.
            Multipart m = new MimeMultipart();
            MimeBodyPart attach = new MimeBodyPart();
            m.addBodyPart(attach);

            DataHandler dh = new DataHandler(dataSource);
            attach.setDataHandler(dh);
            // Uses the data source name, so a zipped report is attached as fileName + ".zip".
            if (fileName != null) {
                attach.setFileName(dataSource.getName());
            }

            new MailMsg(Setup.getSetup()).sendMessage(email, emailSubject, m);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
    }
}
