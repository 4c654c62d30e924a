/*
 * Client for the stream warehouse service. It pushes stream data to the service URL's
 * "/pushResource" endpoint with HTTP POST, and it asks for build and compaction runs through the
 * inherited dispatch. One push variant streams bytes from a ByteReader over a
 * ClientHTTPConnection; the other sends only a server-side file path as a query parameter through
 * the inherited wrapper. Both treat 204 No Content as success and turn any other response into an
 * exception with unserializeException.
 */
package com.dalvaza.io2.atom;

import com.dalvaza.bee.BeeServiceClient;

import exa.io2.ByteReader;
import exa.io2.ByteWriter;
import exa.io2.ClientHTTPConnection;
import exa.io2.HTTPHeaders;

import java.io.IOException;
import java.net.URL;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;

public class StreamPusher extends BeeServiceClient {

    public StreamPusher(String serviceUrl, Class<?> serviceHelperClass) {
        super(serviceUrl, serviceHelperClass);
    }

    /**
     * The length becomes Content-Length, so it must equal the number of bytes the reader produces;
     * the gzip flag travels as the query value "true" or "false".
     */
    public void push(ByteReader reader, long length, boolean compressed) throws IOException {
        URL url = new URL(serviceUrl);
        String addr;
        if (url.getPort() == -1) {
            addr = url.getHost();
        } else {
            addr = url.getHost() + ":" + url.getPort();
        }
        try(ClientHTTPConnection c = new ClientHTTPConnection(addr, url.getHost())) {
            try {
                HTTPHeaders headers = new HTTPHeaders();
                headers.contentLength = length;
                c.sendHeaders("POST", url.getPath() + "/pushResource?gzip=" + Boolean.toString(compressed), headers);
                ByteWriter body = c.getWriter();
                reader.pipeBytes(body);
                body.flush();
                c.flushBody();
                // Check for error
                int code = c.fetchHeaders(headers);
                if(code != HttpServletResponse.SC_NO_CONTENT) {
                    throw unserializeException(c.getReader().stream(), code);
                }
            }
            finally {
                // Always flush/close current operation as early as possible
                reader.close();
                // The reader is closed and the connection reset even when sending fails or the
                // status check throws.
                c.reset();
            }
        }
    }

    public void push(String path, boolean compressed) throws Exception {
        // No body is sent; fullPath names a file that the server opens itself, in place of the
        // request body.
        PostMethod httpMethod = wrapper.newPostMethod(serviceUrl + '/' + "pushResource");
        NameValuePair[] params = new NameValuePair[2];
        params[0] = new NameValuePair("gzip", Boolean.toString(compressed));
        params[1] = new NameValuePair("fullPath", path);
        httpMethod.setQueryString(params);
        try {
            int retcode = wrapper.executeMethod(httpMethod);
            if(retcode != HttpServletResponse.SC_NO_CONTENT) {
                throw unserializeException(httpMethod.getResponseBodyAsStream(), retcode);
            }
        }
        finally {
            // The connection is released on every path, including when a non-204 status is thrown
            // as an exception.
            httpMethod.releaseConnection();
        }
    }

    public void build() throws IOException, Exception {
        // The operation names "build" and "compact" and the Build and Compact argument types
        // correspond by name to the service's build(Build) and compact(Compact) methods.
        dispatch("build", new Build(), 0);
    }

    public void compact() throws IOException, Exception {
        dispatch("compact", new Compact(), 0);
    }
}
