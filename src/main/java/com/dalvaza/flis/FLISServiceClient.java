/*
 * Calls methods of a remote FLIS service over HTTP POST. dispatch builds the URL from the service
 * base and method name, sends the input message as a chunked FLEA body, and reads the answer into
 * the class the helper names for that method. A 204 reply or a method without an output class
 * gives null; any other status besides 200 becomes a RemoteException built from the response body.
 * The connection is released on every path.
 */
package com.dalvaza.flis;

import com.dalvaza.flea.FleaInputStream;
import com.dalvaza.flea.FleaMessage;
import com.dalvaza.flea.FleaRequestEntity;
import com.dalvaza.io.HttpClientWrapper;
import com.dalvaza.util.TypedExceptionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.HttpVersion;
import org.apache.commons.httpclient.methods.PostMethod;

/** Client of one FLIS service: FLEA messages POSTed to <serviceUrl>/<method>, answers read with the service's FLISHelper. */
public class FLISServiceClient {
    protected final String serviceUrl;
    protected final HttpClientWrapper wrapper = new HttpClientWrapper();
    private final FLISServiceHelper helper;

    public FLISServiceClient(String url, Class<?> helperClass) throws Exception {
        this.serviceUrl = url;
        // helperClass needs a no-arg constructor and must extend FLISServiceHelper, or the cast
        // fails.
        this.helper = (FLISServiceHelper) helperClass.newInstance();
    }

    /** Calls the method with a FLEA message (or none); gives its answer, null when it answers nothing. */
    public Object dispatch(String method, Object in, int timeout) throws IOException, Exception {
        PostMethod httpMethod = wrapper.newPostMethod(serviceUrl + (serviceUrl.endsWith("/") ? "" : "/") + method, timeout);
        try {
            if (in != null) {
                httpMethod.setRequestEntity(new FleaRequestEntity((FleaMessage) in));
                httpMethod.setRequestHeader("Content-Type", "application/x-dalvaza-flea");
                httpMethod.getParams().setVersion(HttpVersion.HTTP_1_1);
                // Chunked transfer is needed because the FLEA entity reports no content length.
                httpMethod.setContentChunked(true);
            }
            int retcode = wrapper.executeMethod(httpMethod);
            if (retcode == HttpStatus.SC_NO_CONTENT)
                return null;
            if (retcode != HttpStatus.SC_OK)
                throw unserializeException(httpMethod.getResponseBodyAsStream());
            // The output class is looked up only after a 200, since its instance must take the
            // FLEA body through its no-arg constructor.
            Class<?> outputClass = helper.getOutputClass(method);
            if (outputClass == null)
                return null;
            FleaMessage out = (FleaMessage) outputClass.newInstance();
            out.fleaDeserialize(new FleaInputStream(httpMethod.getResponseBodyAsStream()));
            return out;
        } finally {
            // Releasing in finally hands the pooled connection back even when reading or parsing
            // throws.
            httpMethod.releaseConnection();
        }
    }

    /** The exception that the service sent (TypedExceptionUtils XML), as the cause of a RemoteException. */
    protected static Exception unserializeException(InputStream in) {
        return new RemoteException("Remote FLIS call failed", in == null ? null : TypedExceptionUtils.unserialize(in));
    }
}
