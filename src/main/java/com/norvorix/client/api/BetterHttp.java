/*
 * A single lazily built HTTP client, shared by the whole app, plus small request and response
 * wrappers that run on it. get, post, put and delete each wrap an Apache request in a Request.
 * Calling send() on that Request executes it through getHttpClient(), reads the whole body into a
 * string and returns a Response holding the status code and text. The client and the application
 * context live in static fields. Proxy settings are applied when the client is first built, and
 * again each time updateProxySettings() is called after that.
 */
package com.norvorix.client.api;

import android.content.Context;

import java.io.IOException;
import java.net.ConnectException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * The one HTTP client the app shares, with cookies kept in its cookie store, and the requests
 * that run on it.
 */
public class BetterHttp {

    /**
     * Null until the first getHttpClient() call; after that, every request reuses this same
     * instance.
     */
    private static AbstractHttpClient httpClient;
    private static Context appContext;

    /**
     * Synchronized so that two threads calling in at the same moment cannot each build a client;
     * only the first call builds one.
     */
    public static synchronized AbstractHttpClient getHttpClient() {
        if (httpClient == null) {
            // Maps each URL scheme to its default port and socket factory: http goes to 80 with
            // plain sockets, https to 443 with TLS sockets.
            SchemeRegistry schemes = new SchemeRegistry();
            schemes.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
            // Android's own SSLSocketFactory is a LayeredSocketFactory, which this form of Scheme takes.
            schemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            // A pooling connection manager lets requests from several threads run at once on the
            // one shared client.
            httpClient = new DefaultHttpClient(new PoolingClientConnectionManager(schemes));
            // Runs only after the assignment above, because updateProxySettings() returns at once
            // while httpClient is still null.
            updateProxySettings();
        }
        return httpClient;
    }

    /**
     * Keeps the application context, not the caller's, so the static field does not hold on to an
     * activity.
     */
    public static void setContext(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Sends requests through the proxy the system names, or directly when it names none.
     */
    public static void updateProxySettings() {
        // Called before any client exists, this does nothing; getHttpClient() applies the proxy
        // when it builds the client.
        if (httpClient == null) return;
        String host = System.getProperty("http.proxyHost");
        if (host == null || host.length() == 0) {
            httpClient.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
        } else {
            // If no port is set, it falls back to 80. Integer.parseInt throws
            // NumberFormatException when the property is not a number.
            int port = Integer.parseInt(System.getProperty("http.proxyPort", "80"));
            httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(host, port));
        }
    }

    public static BetterHttpRequest get(String url) {
        return new Request(new HttpGet(url));
    }

    public static BetterHttpRequest post(String url, HttpEntity entity) {
        return withEntity(new HttpPost(url), entity);
    }

    public static BetterHttpRequest put(String url, HttpEntity entity) {
        return withEntity(new HttpPut(url), entity);
    }

    public static BetterHttpRequest delete(String url) {
        return new Request(new HttpDelete(url));
    }

    /**
     * Shared by post and put. The entity becomes the request body before the request is wrapped.
     */
    private static BetterHttpRequest withEntity(HttpEntityEnclosingRequestBase request, HttpEntity entity) {
        request.setEntity(entity);
        return new Request(request);
    }

    /**
     * The same HttpUriRequest object runs on every retry and every send(), and unwrap() hands out
     * that very object.
     */
    private static class Request implements BetterHttpRequest {
        private final HttpUriRequest request;
        /**
         * The number of extra attempts allowed after the first one. At 0, a request is tried once.
         */
        private int maxRetries = 0;

        Request(HttpUriRequest request) {
            this.request = request;
        }

        @Override
        public String getRequestUrl() {
            return request.getURI().toString();
        }

        /**
         * Every status comes back as a response; the callers check it themselves.
         */
        @Override
        public BetterHttpRequest expecting(Integer... httpStatuses) {
            return this;
        }

        @Override
        public BetterHttpRequest retries(int maxRetries) {
            this.maxRetries = maxRetries;
            return this;
        }

        /**
         * Runs the request on the shared client and reads the whole answer, whatever its status.
         */
        @Override
        public BetterHttpResponse send() throws ConnectException {
            // The loop leaves only by a return or a throw. With maxRetries 2, attempts 0, 1 and 2
            // can run, and the third IOException is the one thrown.
            for (int attempt = 0; ; attempt++) {
                try {
                    HttpResponse response = getHttpClient().execute(request);
                    HttpEntity entity = response.getEntity();
                    // A response with no entity gives an empty body. With an entity, UTF-8 is used
                    // only when the response names no charset. Reading the entity to its end also
                    // frees the pooled connection for reuse.
                    String body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
                    return new Response(response.getStatusLine().getStatusCode(), body);
                } catch (IOException e) {
                    // Any IOException is retried, whatever its kind, until the retry count is used
                    // up.
                    if (attempt < maxRetries) continue;
                    // Turns the last IOException into a ConnectException with the original set as
                    // its cause, so callers catch a single type.
                    ConnectException ce = new ConnectException(e.toString());
                    ce.initCause(e);
                    throw ce;
                }
            }
        }

        @Override
        public HttpUriRequest unwrap() {
            return request;
        }
    }

    /**
     * Holds values that are already fully read, so calling getResponseBodyAsString() here never
     * does I/O.
     */
    private static class Response implements BetterHttpResponse {
        private final int statusCode;
        private final String body;

        Response(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body;
        }

        @Override
        public int getStatusCode() {
            return statusCode;
        }

        @Override
        public String getResponseBodyAsString() {
            return body;
        }
    }
}
