/*
 * Forwards a request to the service registered in Directory for its path. getTargetURI rebuilds
 * the query from the request parameters and gets scheme, host and port through buildServiceURL,
 * retrying once with the last path segment removed. initMethod puts that URI on the outgoing
 * HttpMethod, executeMethod sends it through DirectoryRPC, and fallbackOnInitFailure forwards to
 * /home.
 */
package com.dalvaza.bee.gateway;

import com.dalvaza.bee.Directory;
import com.dalvaza.bee.DirectoryRPC;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;

@SuppressWarnings("deprecation")
@XmlRootElement
public class DirectoryGatewayServlet extends HttpProxy {

	static final long serialVersionUID = 1L;
	
	@Override
    protected InputStream executeMethod(HttpMethod method) throws Exception {
        return DirectoryRPC.executeMethod(method);
	}
	
    @Override
    public void init(ServletConfig config) throws ServletException {
    	super.init(config);
	}    
     
    @Override
    protected HttpMethod initMethod(HttpServletRequest request, HttpMethod method) throws ServletException {
        // A missing target is logged and returned as null rather than thrown; only a bad URI
        // becomes a ServletException.
        URI uri = getTargetURI(request);
        if(uri==null) {
            log.error("No target uri for request "+request.getRequestURI());
        	return null;
        }
        try {
        	method.setURI(uri);
        	return method;
        } catch(URIException e) {
            throw new ServletException(e);
        }
    }

	private URL buildServiceURL(String serviceName) throws MalformedURLException {
		if(serviceName==null ||
				serviceName.length()==0 ||
				serviceName.equals("/"))
			return null;
		if(!serviceName.startsWith("/")) {
			serviceName = "/" + serviceName;
		}
		Directory.JBeeService service;
		try {
			// An IllegalArgumentException from the lookup becomes null, which lets getTargetURI
			// retry with the parent path.
			service = Directory.getService(serviceName);
		} catch(IllegalArgumentException e) {
			return null;
		}
		URL url = new URL(service.url);
		return new URL(url.getProtocol(), service.host, url.getPort(), serviceName);
	}
	
	@Override
	protected void fallbackOnInitFailure(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Forwarding reuses the same request and response, so the home page is served under the
		// original URL.
		getServletContext().getRequestDispatcher("/home").forward(request, response);			
	}
	
	URI getTargetURI(ServletRequest req) throws ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
		StringBuilder queryPart = new StringBuilder();
		Enumeration<String> parameterNames = request.getParameterNames();
		boolean first = true;
		while(parameterNames.hasMoreElements()) {
			if(!first) {
				queryPart.append('&');
			} else {
				first = false;
			}
			String paramName = parameterNames.nextElement();
			queryPart.append(paramName);
			// getParameter returns only the first value, so a repeated parameter is sent once; an
			// empty value leaves the bare name, e.g. a=1&b= becomes a=1&b.
			String paramValue = request.getParameter(paramName);
			try {
				if(paramValue!=null && paramValue.length() > 0) {
					// Values are UTF-8 form-encoded, so a space becomes '+'; names are appended
					// unencoded.
					queryPart.append('=' + URLEncoder.encode(paramValue, "utf-8"));
				}
			} catch(UnsupportedEncodingException e) {				
				throw new RuntimeException("UTF-8 *is* supported", e); 
			}
		}
		// /webservice endpoints check if the user wants their data served over HTTPS
		// so we patch the query part with a rewriteScheme parameter that can be given to the endpoint
		if(    (request.getRequestURI().endsWith("index.wsdl") ||
		        (request.getRequestURI().endsWith("soap")      && request.getParameter("wsdl") != null)) &&
		        request.getScheme().equals("https")) {
		    if(!first) {
                queryPart.append('&');
            } else {
                first = false;
            }
            queryPart.append("rewriteScheme=https");
		}
		log.trace("Looking for mapping to " + request.getRequestURI());
		URL targetURL;
		try {
			targetURL = buildServiceURL(request.getRequestURI());
		} catch(MalformedURLException e) {
			throw new ServletException("URL error", e);
		}
		if(targetURL==null) {
			// In case the target is a RESTFull web service, strip params
			String[] pathChunks = request.getRequestURI().split("/");
			StringBuilder mountPoint = new StringBuilder();
			for(int i=1; i<pathChunks.length-1; i++) {
				mountPoint.append("/").append(pathChunks[i]);
			}
			try {
				targetURL = buildServiceURL(mountPoint.toString());
			} catch(MalformedURLException e) {
				throw new ServletException("URL error", e);
			}
		}
		if(targetURL==null) {
			return null;
		}
		try {
			// The target keeps the full request path, not the mount point that matched, so
			// /svc/items/42 is sent unchanged.
			URI res = new URI(targetURL.getProtocol(), null, targetURL.getHost(), targetURL.getPort());
			res.setPath(request.getRequestURI());
			res.setEscapedQuery(queryPart.toString()); 
			return res;
		} catch(URIException e) {
			log.warn("URIException uri: "+request.getRequestURI(), e);
			return null;
		}
	}

}
