/*
 * Renders the gateway home page from a fixed list of service entries, sorted once at construction.
 * Each GET either redirects to /setup, when that is the only entry, or fills a FreeMarker
 * template. An entry linking to /admin selects the admin template; otherwise the general page
 * lists entries with and without thumbnails.
 */
package com.dalvaza.bee.gateway;

import freemarker.cache.SoftCacheStorage;
import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HomeServlet extends HttpServlet {
	private final List<HomeServiceDescription> services;
	private final Configuration fmConf;

	public HomeServlet(List<HomeServiceDescription> services) {
		// The list is copied before sorting, so the caller's list keeps its order, and later
		// additions to or removals from it do not reach this servlet.
		this.services = new ArrayList<>(services);
		Collections.sort(this.services, HomeServiceDescription.DEFAULT_COMPARATOR);
		this.fmConf = new Configuration();
		this.fmConf.setObjectWrapper(new DefaultObjectWrapper());
		this.fmConf.setCacheStorage(new SoftCacheStorage());
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Exactly one entry, whose link is /setup, means only the setup service is present, so the
		// browser is sent there.
		boolean isSetupScreen = services.size() == 1 && "/setup".equals(services.get(0).link);
		if (isSetupScreen) {
			resp.sendRedirect("/setup");
			return;
		}
		resp.setCharacterEncoding("UTF-8");
		resp.setContentType("text/html");
		Writer w = resp.getWriter();
		writeHTML(w, services);
		resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
	}

	private void writeHTML(Writer w, List<HomeServiceDescription> services) throws IOException {
		Map<String, Object> subs = new HashMap<>();
		List<Object> niceServices = new ArrayList<>();
		List<Object> poorServices = new ArrayList<>();
		Map<String, Object> admin = null, mb = null, bc = null, perf = null, api = null;
		for (HomeServiceDescription service : services) {
			Map<String, Object> attributes = new HashMap<>();
			attributes.put("name", service.name);
			attributes.put("link", service.link);
			attributes.put("thumbnailPath", service.thumbnailPath);
			attributes.put("description", service.description);
			// Entries with a thumbnail go to niceServices, the rest to poorServices, and both keep
			// the sorted order.
			if (service.thumbnailPath != null) {
				niceServices.add(attributes);
			} else {
				poorServices.add(attributes);
			}
			// If two entries share one of these links, the later one wins.
			if ("/admin".equals(service.link))
				admin = attributes;
			else if ("/mashup-builder".equals(service.link))
				mb = attributes;
			else if ("/business-console".equals(service.link))
				bc = attributes;
			else if ("/perf-ui".equals(service.link))
				perf = attributes;
			else if ("/api-ui".equals(service.link))
				api = attributes;

		}
		Template t;
		// Any of bc, mb, perf and api may be null here when no entry has that link.
		if (admin != null) {
			subs.put("admin", admin);
			subs.put("bc", bc);
			subs.put("mb", mb);
			subs.put("perf", perf);
			subs.put("api", api);
			// The template is read from the classpath and parsed again on every request.
			t = new Template("admin.html.tmpl", new InputStreamReader(getClass().getResourceAsStream("/com/dalvaza/bee/gateway/admin.html.tmpl")), fmConf);
		} else {
			subs.put("niceServices", niceServices);
			subs.put("poorServices", poorServices);
			t = new Template("homeservlet.html.tmpl", new InputStreamReader(getClass().getResourceAsStream("/com/dalvaza/bee/gateway/homeservlet.html.tmpl")), fmConf);
		}
		try {
			t.process(subs, w);
		} catch (TemplateException e) {
			e.printStackTrace();
			// Template errors are printed and rethrown as IOException carrying only the message.
			throw new IOException("Error while generating home servlet page: " + e.getMessage());
		}
	}
}
