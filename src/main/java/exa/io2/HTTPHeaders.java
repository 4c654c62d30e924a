/*
 * Holds the parsed fields of an HTTP message, plus every header as a flat list of name/value pairs
 * that can be searched, appended to, and cleared for reuse.
 */
package exa.io2;

import java.util.ArrayList;

public class HTTPHeaders {
    public int charset;
    public long contentLength;
    public String mime;
    public String contentType;
    public String transferEncoding;
    public String responseMessage;
    public String contentEncoding;
    public String query;
    public String url;
    public String host;
    public String method;
    public String userAgent;
    public String accept;

    public HTTPHeaders() {
        // contentLength starts at Long.MAX_VALUE, the same value reset restores.
        contentLength = Long.MAX_VALUE;
    }

    // Headers are stored as consecutive name/value pairs
    public String header(String headerName) {
        // Names sit at even indexes and the comparison is case-sensitive. When a name repeats, the
        // first match wins: for [Host, a, Host, b], header("Host") returns a. A null headerName
        // throws NullPointerException.
        for (int i = 0; i < headers.size(); i += 2) {
            if(headerName.equals(headers.get(i)))
                return headers.get(i + 1);
        }
        return null;
    }

    /**
     * Existing names are not checked, so appending the same name twice keeps both pairs.
     */
    public void append(String n, String v) {
        headers.add(n);
        headers.add(v);
    }

    // getter
    String[] getHeaders() {
        return headers.toArray(new String[0]);
    }

    public ArrayList<String> headers = new ArrayList<String>();

    /**
     * Nulls the string fields, restores contentLength and empties the pair list so the object can
     * hold a new message.
     */
    public void reset() {
        if(responseMessage!= null) responseMessage=null;
        if(contentType!=null) contentType=null;
        if(mime!=null) mime=null;
        if(query!=null) query=null;
        if(url!=null) url=null;
        if(method!=null) method=null;
        if(userAgent!=null) userAgent=null;
        if(host!=null) host=null;
        if(accept!=null) accept=null;
        if(contentEncoding!=null) contentEncoding=null;
        if(transferEncoding!=null) transferEncoding=null;

        contentLength=Long.MAX_VALUE;
        headers.clear();

    }
}
