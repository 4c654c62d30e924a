/*
 * Streams a file named by the "name" request parameter from a location built from the configured
 * protocol and root; these fields and allowParentDir are bound as JAXB attributes. Unless
 * allowParentDir is set, names that climb with ".." are refused. The content type is chosen from
 * the end of the name, and .xsd content is rewritten so that nested schema references point back
 * at /xsd. Each failure is logged at debug level and mapped to an HTTP status by fail.
 */
package com.dalvaza.bee.gateway;

import com.dalvaza.io.FastByteArrayOutputStream;
import com.dalvaza.util.RuntimeUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.log4j.Logger;

@XmlRootElement
public class FileServerServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(FileServerServlet.class);
    @XmlAttribute
    public String protocol;
    @XmlAttribute
    public String root;
    @XmlAttribute
    public boolean allowParentDir = false;

    /**
     * Keys are matched with endsWith against the whole file name, not a parsed extension; a name
     * matching none leaves the content type unset.
     */
    Map<String, String> extToMIME = new HashMap<String, String>();
    {
        extToMIME.put("css", "text/css");
        extToMIME.put("htm", "text/html");
        extToMIME.put("html", "text/html");
        extToMIME.put("xml", "text/xml");
        extToMIME.put("xsd", "text/xml");
        extToMIME.put("wsdl", "text/xml");
        extToMIME.put(".log", "text/plain");
        extToMIME.put("png", "image/png");
        extToMIME.put("jpg", "image/jpeg");
        extToMIME.put("jpeg", "image/jpeg");
    }

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException,
    IOException {
        final String fileName = request.getParameter("name");
        try {
            // With no protocol configured, every request fails with 500 before the name is
            // examined.
            if (protocol == null) {
                fail(500, "internal server error:no protocol defined", null, response);
                return;
            }
            if (fileName != null && fileName.length() != 0) {
                if (!allowParentDir) {
                    String f = fileName;
                    try {
                        // The check runs on a decoded copy, so an escaped form such as a%2F..%2Fb
                        // is seen as a/../b and refused.
                        f = URLDecoder.decode(fileName, "UTF-8");
                    } catch (IllegalArgumentException notEscaped) {
                        // a '%' that starts no escape: the name is checked as it is
                    }
                    // Separators are turned into '/' so the ".." test below sees a single form of
                    // path.
                    f = f.replace(File.separator, "/");
                    if (RuntimeUtils.isWindows()) {
                        f = f.replace("\\", "/");
                    }
                    if (f.equals("..") || f.startsWith("../") || f.contains("/../")) {
                        fail(403, "Invalid value for parameter \"name\" ("
                                + fileName
                                + "), \"..\" is forbidden.", null, response);
                        return;
                    }
                }
                try {
                    final URL url = new URL(protocol + ":///" + ((root != null) ? (root + "/") : "") + fileName);
                    final URLConnection conn = url.openConnection();
                    final InputStream in = conn.getInputStream();
                    for (final Map.Entry<String, String> mime : extToMIME.entrySet()) {
                        if (fileName.endsWith(mime.getKey())) {
                            response.setContentType(mime.getValue());
                            break;
                        }
                    }

                    if (fileName.endsWith(".xsd")) {
                        // Rewrite relative schema locations so that they are served by this servlet
                        FastByteArrayOutputStream bytes = null;
                        try {
                            bytes = new FastByteArrayOutputStream();

                            final byte buf[] = new byte[32768];
                            int count;
                            while ((count = in.read(buf, 0, 1)) > 0) {
                                bytes.write(buf, 0, count);
                            }
                            in.close();
                            String xsd = new String(bytes.toByteArray());
                            // Only locations made of dot-separated alphanumeric parts ending in
                            // xsd are rewritten: schemaLocation="common.types.xsd" becomes
                            // schemaLocation="/xsd?name=common.types.xsd". Values containing '/',
                            // '-' or '_' stay unchanged. Bytes are decoded and re-encoded with the
                            // platform default charset.
                            xsd = xsd.replaceAll("schemaLocation=\"(([0-9a-zA-Z]+\\.)+)xsd\"",
                                    "schemaLocation=\"/xsd?name=$1xsd\"");
                            final OutputStream out = response.getOutputStream();
                            out.write(xsd.getBytes());
                            out.flush();
                        } finally {
                            if (null != bytes) {
                                bytes.close();
                            }
                        }
                    } else {
                        final OutputStream out = response.getOutputStream();

                        final byte buf[] = new byte[32768];
                        int count;
                        while ((count = in.read(buf, 0, 1)) > 0) {
                            out.write(buf, 0, count);
                        }
                        in.close();
                        out.flush();
                    }
                } catch (final MalformedURLException e) {
                    // No URL handler exists for the configured protocol, so the request is
                    // answered with 501.
                    fail(501, "protocol not supported", e, response);
                } catch (final IOException e) {
                    // Any I/O failure, whether opening or copying, is reported as 404.
                    fail(404, "unable to open file " + fileName, e, response);
                }
            } else {
                fail(400, "missing parameter \"name\"", null, response);
            }
        } catch (final Exception e) {
            // Anything else, such as a runtime exception, becomes a 500.
            fail(500, "Failed to access to file " + fileName, e, response);
        }
    }

    private void fail(final int errorCode, final String message, final Exception e, final HttpServletResponse response)
            throws IOException {
        // The exception, when given, goes only to the debug log; the client gets the status and
        // the message, which can include the requested name.
        log.debug(message, e);
        response.sendError(errorCode, message);
    }
}
