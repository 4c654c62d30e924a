/*
 * Servlet that passes every GET, PUT, POST and DELETE request to a JAX-WS WSServletDelegate built
 * over this servlet's own adapter list. Endpoints are registered through addServletAdapter. The
 * delegate is built in init from the adapters added so far, and an adapter added after that causes
 * a new delegate to be built from the updated list.
 */
package com.dalvaza.bee;

import com.sun.xml.ws.api.server.WSEndpoint;
import com.sun.xml.ws.transport.http.servlet.ServletAdapterList;
import com.sun.xml.ws.transport.http.servlet.WSServletDelegate;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class WSServlet extends HttpServlet {

    private static final long serialVersionUID = -8612945060851873949L;

    private static Logger log = Logger.getLogger(WSServlet.class);

    /**
     * Adapters added before init are picked up when init builds the delegate.
     */
    ServletAdapterList servletAdapterList = new ServletAdapterList();

    WSServletDelegate delegate;


    @Override
    public void init(ServletConfig servletConfig) throws ServletException {
        super.init(servletConfig);
        // init is the first point where a ServletConfig, and thus a ServletContext, is available
        // for the delegate.
        delegate = getDelegate(servletConfig);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        delegate.doGet(req, resp, getServletContext());
    }

    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        delegate.doPut(req, resp, getServletContext());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        delegate.doPost(req, resp, getServletContext());
    }

    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        delegate.doDelete(req, resp, getServletContext());
    }

    /**
     * Add a servlet adapter to the servlet. If the servlet was already
     * initialized, the delegate is recreated.
     */
    public void addServletAdapter(String name, String urlPattern, WSEndpoint<?> endPoint) {
        servletAdapterList.createAdapter(name, urlPattern, endPoint);

        // Logs the last entry of the list, taken as the adapter just created.
        log.debug("servlet adapter added " +  servletAdapterList.get(servletAdapterList.size() - 1));

        if(delegate!=null) {
            // getDelegate builds only when delegate is null, so without this step it would return
            // the old delegate, unaware of the new adapter.
            delegate = null;
            delegate = getDelegate(getServletConfig());
        }
    }


    protected WSServletDelegate getDelegate(ServletConfig servletConfig) {
        if(delegate == null) {
            delegate = new WSServletDelegate(servletAdapterList, servletConfig.getServletContext());
        }
        return delegate;
    }

}
