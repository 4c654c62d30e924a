/*
 * Sends each request either straight to the wrapped default handler or through a Jetty security
 * handler, depending on whether its path info fully matches a whitelist pattern. Both routes end
 * at the same default handler, because the constructor installs it inside the security handler
 * too.
 */
package com.dalvaza.jetty.handler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.HandlerWrapper;

/**
 * A simple wrapper; allow some requests (defined by a whitelist of patterns) to go directly
 * to the main handler and some requests to go to a secured handler.
 */
public class SecurityDispatcher extends HandlerWrapper{
    final SecurityHandler securityHandler;
    final List<Pattern> whiteList;

    public SecurityDispatcher(SecurityHandler securityHandler,
                              Handler defaultHandler,
                              List<Pattern> whiteList) {
        this.securityHandler = securityHandler;
        // The security handler wraps the same default handler, so secured requests reach it only
        // after the security handler's checks.
        this.securityHandler.setHandler(defaultHandler);
        setHandler(defaultHandler);
        // Copied so later changes to the caller's list do not alter routing.
        this.whiteList = new ArrayList<Pattern>(whiteList);
    }

    @Override
    protected void doStart() throws Exception {
        securityHandler.start();
    }

    @Override
    protected void doStop() throws Exception {
        securityHandler.stop();
    }

    @Override
    public void handle(String target,
                       Request baseRequest,
                       HttpServletRequest request,
                       HttpServletResponse response)
        throws IOException, ServletException {
        // Requests without path info always take the secured route.
        if(request.getPathInfo()!=null) {
            for(Pattern w:whiteList) {
                // matches() needs the whole path info to match: "/public/.*" admits
                // "/public/a.css" but not "/app/public/a.css".
                if(w.matcher(request.getPathInfo()).matches()) {
                    getHandler().handle(target, baseRequest, request, response);
                    return;
                }
            }
        }
        securityHandler.handle(target, baseRequest, request, response);
    }
}
