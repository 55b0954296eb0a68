/*
 * Presents a multipart request as an ordinary HttpServletRequest. The constructor passes the
 * request and a save directory to MultipartRequest. After that, file queries and every parameter
 * lookup are answered from that MultipartRequest rather than from the wrapped request. As a
 * result, parameter reads see only what MultipartRequest extracted.
 */
package ru.seltevo.common.server.multipart;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Обёртка для {@link HttpServletRequest}, обеспечивающая загрузку файлов.
 *
 */
public class MultipartWrapper extends HttpServletRequestWrapper {

    /**
     * Set once in the constructor and used by every getter below.
     */
    MultipartRequest multipartRequest = null;

    public MultipartWrapper(HttpServletRequest request, String saveDirectory) throws IOException {
        super(request);

        // Construction happens before any getter can run, so an IOException here means no wrapper
        // is created.
        multipartRequest = new MultipartRequest(request, saveDirectory);

    }

    /* Files */

    public String getFileContentType(String name) {
        return multipartRequest.getFileContentType(name);
    }

    public File getFile(String name) {
        return multipartRequest.getFile(name);
    }

    public Set<String> getFileNames() {
        return multipartRequest.getFileNames();
    }

    public String getFilesystemName(String name) {
        return multipartRequest.getFileSystemName(name);
    }

    /* Parameters */

    @Override
    public String getParameter(String name) {
        return multipartRequest.getParameter(name);
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        // A fresh HashMap is built on each call from getParameterNames and getParameterValues, so
        // changes to the returned map do not affect later lookups.
        Map<String, String[]> map = new HashMap<>();
        Enumeration<String> en = getParameterNames();
        while (en.hasMoreElements()) {
            String name = en.nextElement();
            map.put(name, multipartRequest.getParameterValues(name));
        }
        return map;
    }

    @Override
    public Enumeration<String> getParameterNames() {
        // The names are copied into a Vector because the servlet API needs an Enumeration, while
        // MultipartRequest supplies names iterated with for-each.
        Vector<String> vector = new Vector<>();
        for (String name : multipartRequest.getParameterNames()) {
            vector.add(name);
        }
        return vector.elements();
    }

    @Override
    public String[] getParameterValues(String name) {
        return multipartRequest.getParameterValues(name);
    }
}
