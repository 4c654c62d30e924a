/*
 * Serves class-path resources relative to this servlet's package and chooses a content type from
 * the file extension.
 */
package com.dalvaza.bee.gateway;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ResourcesServlet extends HttpServlet {

	private List<HomeServiceDescription> services;

	/**
	 * Keeps a sorted copy, so the caller's list is neither reordered nor shared.
	 */
	public ResourcesServlet(List<HomeServiceDescription> services) {
		super();
		this.services = new ArrayList<HomeServiceDescription>(services);
		Collections.sort(this.services, HomeServiceDescription.DEFAULT_COMPARATOR);
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// One leading slash is dropped, so /css/a.css is looked up as css/a.css.
		String resource = req.getPathInfo().startsWith("/")?req.getPathInfo().substring(1):req.getPathInfo();

		String mimeType = "application/octet-stream";
		// The text after the last dot picks the type, e.g. logo.png gives image/png; an unknown or
		// missing extension keeps application/octet-stream.
		String[] file = resource.split("\\.");
		if(file.length > 1 && mimeTypes.get(file[file.length - 1]) != null) {
			mimeType = mimeTypes.get(file[file.length - 1]);
		}
		resp.setContentType(mimeType);
		// Absolute names, backslashes and .. segments are answered with 404, so lookups stay under
		// this class's package.
		InputStream rsc = isPackageRelative(resource) ? this.getClass().getResourceAsStream(resource) : null;
		if(rsc == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, "File not found");
			return;			
		}
		try {
			byte[] bytes = new byte[4096];
			int len;
			// Copies in 4096-byte chunks until read returns -1.
			while ((len = rsc.read(bytes)) != -1) {
				resp.getOutputStream().write(bytes, 0, len);
			}
			rsc.close();
		} finally {
			if(rsc != null) {
				rsc.close();
			}
		}
	}
	
	private static boolean isPackageRelative(String resource) {
		if (resource.startsWith("/") || resource.indexOf('\\') >= 0) {
			return false;
		}
		for (String segment : resource.split("/")) {
			if (segment.equals("..")) {
				return false;
			}
		}
		return true;
	}

	private static final Map<String, String> mimeTypes = new HashMap<String, String>();
	static {
		mimeTypes.put("css", "text/css");
		mimeTypes.put("js", "text/javascript");
		mimeTypes.put("png", "image/png");
		mimeTypes.put("jpg", "image/jpeg");
	}

}
