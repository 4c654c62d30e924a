/*
 * Base for WormFS backends addressed by a URI. It keeps the URI and derives rootPath from it. It
 * offers helpers that parse the query string and user info for subclasses, and maps a native
 * visibility id to an enum.
 */
package exa.io2.fs;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class BaseWormFS extends WormFS {

	protected final URI uri;
	protected final String rootPath;

	public static enum Visibility {
		Process,
		Machine,
		Network;
	};

	BaseWormFS(URI uri, boolean readOnly) {
		super(readOnly);
		this.uri = uri;
		try {
			this.rootPath = new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), uri.getPath(), null, null).toASCIIString();
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String debugPath() { return rootPath; }

	@Override
	public native boolean isReadOnly();

	public Visibility getVisibility() {
		// Ids other than 1 to 3 give null.
		switch (getVisibilityId()) {
			case 1: return Visibility.Process;
			case 2: return Visibility.Machine;
			case 3: return Visibility.Network;
			default: return null;
		}
	}

	@Override
	public boolean isBackedByDFS() {
		return false;
	}

	public String getRootPath() { return rootPath; }

	private native int getVisibilityId();

	/**
	 * Parts are split on "&" and then at the first "=" only, so "a=1&b=x=y" gives a=1 and b="x=y";
	 * a repeated key keeps its last value.
	 */
	protected Map<String, String> parseQuery() {
		Map<String, String> ret = new HashMap<String,String>();
		String query = uri.getQuery();
		if (query != null) {
			for (String part:StringUtils.splitByWholeSeparator(query, "&")) {
				String[] value = StringUtils.splitByWholeSeparator(part, "=", 2);
				ret.put(value[0], value[1]);
			}
		}
		return ret;
	}

	/**
	 * Always returns two elements, split at the first colon: the password is null without a colon,
	 * and both are null without user info.
	 */
	protected String[] parseUserInfo() {
		String userinfo = uri.getUserInfo();
		if(userinfo != null) {
			int pos = userinfo.indexOf(':');
			if(pos >= 0)
				return new String[] { userinfo.substring(0, pos), userinfo.substring(pos+1) };
			else
				return new String[] { userinfo, null };
		}
		return new String[2];
	}
}
