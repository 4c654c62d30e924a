/*
 * Shares one commons-httpclient client over a pooled multi-threaded connection manager, so a
 * single instance can serve many threads. It creates POST and GET methods, optionally with a
 * socket timeout, runs them through the shared client and can install preemptive basic
 * authentication for one host and port.
 */
package com.dalvaza.io;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

/** A thread-safe HTTP client (commons-httpclient 3) with its own connection pool. */
public class HttpClientWrapper {
    private final HttpClient client;

    public HttpClientWrapper() {
        MultiThreadedHttpConnectionManager manager = new MultiThreadedHttpConnectionManager();
        // At most 100 connections go to one host and 1000 in all; further requests wait for a
        // pooled connection.
        manager.getParams().setDefaultMaxConnectionsPerHost(100);
        manager.getParams().setMaxTotalConnections(1000);
        client = new HttpClient(manager);
    }

    public int executeMethod(HttpMethod method) throws IOException {
        return client.executeMethod(method);
    }

    public PostMethod newPostMethod(String url) {
        return new PostMethod(url);
    }

    public PostMethod newPostMethod(String url, int timeout) {
        PostMethod method = new PostMethod(url);
        // The timeout is the socket read timeout in milliseconds, the longest wait for data while
        // reading the reply.
        method.getParams().setSoTimeout(timeout);
        return method;
    }

    public HttpMethod newGetMethod(String url) {
        return new GetMethod(url);
    }

    public HttpMethod newGetMethod(String url, int timeout) {
        HttpMethod method = new GetMethod(url);
        method.getParams().setSoTimeout(timeout);
        return method;
    }

    /** Sends basic authentication to host:port with every request, without waiting for a challenge. */
    public void setForcedBasicAuth(String host, int port, String user, String password) {
        // Preemptive mode is set on the whole client, while the credentials apply only to the
        // given host and port scope.
        client.getParams().setAuthenticationPreemptive(true);
        client.getState().setCredentials(new AuthScope(host, port), new UsernamePasswordCredentials(user, password));
    }
}
