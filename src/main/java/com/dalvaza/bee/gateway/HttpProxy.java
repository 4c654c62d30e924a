/*
 * Forwards each servlet request through a commons-httpclient method. service picks the method from
 * the HTTP verb, copies headers and body, lets the subclass aim it with initMethod, runs it with
 * executeMethod, and copies status, headers and body back. When initMethod gives null,
 * fallbackOnInitFailure answers instead, with 404 by default. The connection of each executed
 * method is released before service returns.
 */
package com.dalvaza.bee.gateway;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.log4j.Logger;

/**
 * A reverse proxy servlet: each request is copied (method, headers, body) into an HTTP request
 * whose target a subclass chooses in initMethod, and the answer is copied back.
 */
public abstract class HttpProxy extends HttpServlet {
    private static final long serialVersionUID = 1L;
    protected static final Logger log = Logger.getLogger("bee.gateway");

    /** Runs the request and gives the body of its answer. */
    protected abstract InputStream executeMethod(HttpMethod method) throws Exception;

    /** Points the request at its target; null when there is none. */
    protected abstract HttpMethod initMethod(HttpServletRequest request, HttpMethod method) throws ServletException;

    /** Answers a request that has no target. */
    protected void fallbackOnInitFailure(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        HttpMethod method;
        switch (request.getMethod()) {
        case "GET": method = new GetMethod(); break;
        case "POST": method = new PostMethod(); break;
        case "PUT": method = new PutMethod(); break;
        case "DELETE": method = new DeleteMethod(); break;
        case "HEAD": method = new HeadMethod(); break;
        default:
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }
        // Redirects are not followed, so a redirect from the target reaches the client as it is.
        method.setFollowRedirects(false);
        // Host, Content-Length, Transfer-Encoding and Connection are left out because they
        // describe the incoming connection, and the client library sets its own for the outgoing
        // one.
        for (Enumeration<String> names = request.getHeaderNames(); names.hasMoreElements();) {
            String name = names.nextElement();
            if (!name.equalsIgnoreCase("Host") && !name.equalsIgnoreCase("Content-Length")
                    && !name.equalsIgnoreCase("Transfer-Encoding") && !name.equalsIgnoreCase("Connection")) {
                for (Enumeration<String> values = request.getHeaders(name); values.hasMoreElements();) {
                    method.addRequestHeader(name, values.nextElement());
                }
            }
        }
        // Only POST and PUT carry a body; it is streamed from the request with its declared length
        // and content type.
        if (method instanceof EntityEnclosingMethod) {
            ((EntityEnclosingMethod) method).setRequestEntity(
                    new InputStreamRequestEntity(request.getInputStream(), request.getContentLength(), request.getContentType()));
        }
        // Headers and body are set before initMethod, so the subclass can still change them; a
        // null result means there is no target and nothing is sent.
        if (initMethod(request, method) == null) {
            fallbackOnInitFailure(request, response);
            return;
        }
        try {
            InputStream in = executeMethod(method);
            response.setStatus(method.getStatusCode());
            for (Header h : method.getResponseHeaders()) {
                // Content-Length is dropped along with the connection headers, since the container
                // frames the copied body itself.
                if (!h.getName().equalsIgnoreCase("Transfer-Encoding") && !h.getName().equalsIgnoreCase("Connection")
                        && !h.getName().equalsIgnoreCase("Content-Length")) {
                    response.addHeader(h.getName(), h.getValue());
                }
            }
            if (in != null) {
                OutputStream out = response.getOutputStream();
                // The body is copied in 32 KiB chunks; a null stream leaves the answer without a
                // body.
                byte[] buffer = new byte[32768];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
        } catch (IOException e) {
            // IOException passes through unchanged; any other failure becomes a ServletException
            // naming the target path.
            throw e;
        } catch (Exception e) {
            throw new ServletException("Proxy request to " + method.getPath() + " failed", e);
        } finally {
            method.releaseConnection();
        }
    }
}
