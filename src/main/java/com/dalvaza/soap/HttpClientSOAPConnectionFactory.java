/*
 * Turns a SAAJ request message into a commons-httpclient POST, hands it to the injected
 * MethodExecutor, and parses the answer bytes back into a SOAPMessage. The factory holds only the
 * executor. Each connection from createConnection(timeout) keeps its timeout and builds a new
 * PostMethod for every call, so connections share the executor but no per-call state. close does
 * nothing, because each call releases its own HTTP connection in its finally block.
 */
package com.dalvaza.soap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;

/** SOAP connections whose requests go through a commons-httpclient executor (its pool, its authentication). */
public class HttpClientSOAPConnectionFactory extends SOAPConnectionFactory {

    /** Runs a request and gives the body of its answer. */
    public interface MethodExecutor {
        /**
         * Sends the method and returns the response body stream. The call reads it to the end
         * before releaseConnection runs.
         */
        InputStream executeMethod(HttpMethod method) throws IOException;
    }

    private final MethodExecutor executor;

    public HttpClientSOAPConnectionFactory(MethodExecutor executor) {
        this.executor = executor;
    }

    @Override
    public SOAPConnection createConnection() {
        // Passes 0, which createConnection(int) treats as no read limit.
        return createConnection(0);
    }

    /** A connection whose calls wait at most timeout ms for the answer (0: no limit). */
    public SOAPConnection createConnection(final int timeout) {
        return new SOAPConnection() {
            @Override
            public SOAPMessage call(SOAPMessage request, Object endpoint) throws SOAPException {
                PostMethod post = new PostMethod(endpoint.toString());
                // The socket read timeout in ms applies to this POST only.
                post.getParams().setSoTimeout(timeout);
                try {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    // The whole envelope is serialized into memory first, so it can be sent as a
                    // byte-array entity of known length.
                    request.writeTo(body);
                    String[] soapAction = request.getMimeHeaders().getHeader("SOAPAction");
                    // Only the first SOAPAction value is sent. A request without one sends a
                    // quoted empty value.
                    post.setRequestHeader("SOAPAction", soapAction == null ? "\"\"" : soapAction[0]);
                    post.setRequestEntity(new ByteArrayRequestEntity(body.toByteArray(), "text/xml; charset=utf-8"));
                    // The answer is drained into memory before the finally releases the
                    // connection. Parsing the stream after release would find it closed.
                    byte[] answer = executor.executeMethod(post).readAllBytes();
                    MimeHeaders headers = new MimeHeaders();
                    // The response Content-Type lets SAAJ tell a plain XML answer from a multipart
                    // one.
                    headers.addHeader("Content-Type", post.getResponseHeader("Content-Type").getValue());
                    return MessageFactory.newInstance().createMessage(headers, new ByteArrayInputStream(answer));
                } catch (IOException e) {
                    // Failures while writing, sending or reading are all wrapped, with the
                    // endpoint's text in the message.
                    throw new SOAPException("SOAP call to " + endpoint + " failed", e);
                } finally {
                    // Runs on success and on failure, so the HTTP connection is always given back.
                    post.releaseConnection();
                }
            }

            @Override
            public void close() {
            }
        };
    }
}
