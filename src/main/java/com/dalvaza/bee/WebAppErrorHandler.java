package com.dalvaza.bee;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ErrorPageErrorHandler;

/** The error pages of the servlets and web applications: with the stack traces, or without them. */
public class WebAppErrorHandler extends ErrorPageErrorHandler {
    /**
     * showStacks applies to every error page this handler renders.
     */
    public WebAppErrorHandler(Server server, boolean showStacks) {
        setServer(server);
        setShowStacks(showStacks);
    }
}
