/*
 * Client for a REST service at one host and API path. Each get, post, put and delete builds an
 * http or https URL, sends it through BetterHttp, and returns either the response or its body as a
 * string. Form maps become UTF-8 url-encoded entities. The constructor loads cookies stored in
 * Preferences into the client's cookie store and registers for preference changes, reloading when
 * the "cookies" key changes. Each call saves a sessionid cookie when none is stored yet.
 */
package com.norvorix.client.api;

import android.content.SharedPreferences;
import android.util.Log;

import com.norvorix.client.android.Preferences;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class RestJsonAPI implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final static String TAG = RestJsonAPI.class.getSimpleName();
    private static final String CHAR_SET = "UTF-8";

    /**
     * loadCookies writes this client's cookie store, and httpCall reads it for the sessionid
     * cookie.
     */
    private final AbstractHttpClient client;
    private final String host;
    private final String apiPath;
    private final Preferences preferences;

    /**
     * These are inner, non-static classes, so creating one needs an enclosing RestJsonAPI
     * instance. It wraps connection failures and IOExceptions from reading a body.
     */
    public class UnavailableException extends Exception {
        private static final long serialVersionUID = -7705969886391695058L;

        public UnavailableException() {
        }

        public UnavailableException(String message) {
            super(message);
        }

        public UnavailableException(Throwable cause) {
            super(cause);
        }

        public UnavailableException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Thrown when the form data cannot be encoded into a request entity.
     */
    public class InvalidQueryException extends Exception {
        private static final long serialVersionUID = 4454929683827057064L;

        public InvalidQueryException() {
        }

        public InvalidQueryException(String message) {
            super(message);
        }

        public InvalidQueryException(Throwable cause) {
            super(cause);
        }

        public InvalidQueryException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public class TechnicalException extends Exception {
        private static final long serialVersionUID = -1249066896898286131L;

        public TechnicalException() {
        }

        public TechnicalException(String message) {
            super(message);
        }

        public TechnicalException(Throwable cause) {
            super(cause);
        }

        public TechnicalException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * client must be assigned before loadCookies, which reads its cookie store. The listener is
     * registered last, so the preferences keep a reference to this instance.
     */
    public RestJsonAPI(final Preferences prefs, final String host, final String apiPath) {
        this.preferences = prefs;
        this.client = BetterHttp.getHttpClient();
        this.host = host;
        this.apiPath = apiPath;

        loadCookies();

        prefs.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    private String getAbsolutePath(String relativePath, boolean useSecure) {
        return getUrlPrefix(useSecure) + relativePath;
    }

    /**
     * The overloads without useSecure use plain http.
     */
    public String get(String url) throws UnavailableException, InvalidQueryException {
        return get(url, false);
    }

    public String get(String url, boolean useSecure) throws UnavailableException, InvalidQueryException {
        BetterHttpResponse response = getForResponse(url, useSecure);
        return this.getBody(response);
    }

    /**
     * The ForResponse variants return the response without reading its body; the String variants
     * read it through getBody.
     */
    public BetterHttpResponse getForResponse(String url, boolean useSecure) throws UnavailableException, InvalidQueryException {
        BetterHttpRequest request = BetterHttp.get(getAbsolutePath(url, useSecure));

        return httpCall(request);
    }

    public String post(String url, Map<?, ?> data) throws UnavailableException, InvalidQueryException {
        return post(url, data, false);
    }

    public String post(String url, Map<?, ?> data, boolean useSecure) throws UnavailableException, InvalidQueryException {
        BetterHttpResponse response = postForResponse(url, data, useSecure);
        return this.getBody(response);
    }

    public BetterHttpResponse postForResponse(String url, Map<?, ?> data, boolean useSecure) throws UnavailableException, InvalidQueryException {
        BetterHttpRequest request = BetterHttp.post(getAbsolutePath(url, useSecure), entityFromFormData(data));

        return httpCall(request);
    }

    public String delete(String url) throws UnavailableException, InvalidQueryException {
        return delete(url, false);
    }

    public String delete(String url, boolean useSecure) throws UnavailableException, InvalidQueryException {
        BetterHttpResponse response = deleteForResponse(url, useSecure);
        return this.getBody(response);
    }

    public BetterHttpResponse deleteForResponse(String url, boolean useSecure) throws UnavailableException, InvalidQueryException {
        BetterHttpRequest request = BetterHttp.delete(getAbsolutePath(url, useSecure));

        return httpCall(request);
    }

    public String put(String url, Map<?, ?> data) throws UnavailableException, InvalidQueryException {
        return put(url, data, false);
    }

    public String put(String url, Map<?, ?> data, boolean useSecure) throws UnavailableException, InvalidQueryException {
        BetterHttpResponse response = putForResponse(url, data, useSecure);
        return this.getBody(response);
    }

    public BetterHttpResponse putForResponse(String url, Map<?, ?> data, boolean useSecure) throws UnavailableException, InvalidQueryException {
        BetterHttpRequest request = BetterHttp.put(getAbsolutePath(url, useSecure), entityFromFormData(data));

        return httpCall(request);
    }

    /**
     * An IOException while reading the body becomes an UnavailableException.
     */
    private String getBody(BetterHttpResponse response) throws UnavailableException {
        String result = null;
        try {
            result = response.getResponseBodyAsString();
        } catch (IOException e) {
            throw new UnavailableException(e);
        }

        return result;
    }

    private BetterHttpResponse httpCall(BetterHttpRequest request) throws UnavailableException {
        BetterHttpResponse response = null;

        try {
            // Only ConnectException is caught here; it is rethrown as UnavailableException with
            // the cause kept.
            response = request.send();
        } catch (ConnectException e) {
            throw new UnavailableException(e);
        }

        // Store the session cookie received from the server if none is saved yet
        Cookie sessionCookie = preferences.getSessionCookie();
        // Because this block runs only when nothing is stored, the first cookie in the store named
        // exactly "sessionid" is saved as a ModifiableCookie. A later change to its value is not
        // saved here.
        if (sessionCookie == null) {
            List<Cookie> cookies = client.getCookieStore().getCookies();
            for (Cookie cookie : cookies) {
                if ("sessionid".equals(cookie.getName())) {
                    if (!(sessionCookie != null && cookie.getValue().equals(sessionCookie.getValue()))) {
                        preferences.setSessionCookie(new ModifiableCookie(cookie));
                    }
                    break;
                }
            }
        }

        return response;
    }

    /**
     * Keys and values are converted with toString, so a null key or value throws
     * NullPointerException. Pairs follow the map's iteration order, for example {a=1, b=x y}
     * encodes as a=1&b=x+y.
     */
    private HttpEntity entityFromFormData(Map<?, ?> data) throws InvalidQueryException {
        List<NameValuePair> dataList = new ArrayList<NameValuePair>();

        for (Map.Entry<?, ?> entry : data.entrySet()) {
            String name = entry.getKey().toString();
            String value = entry.getValue().toString();
            dataList.add(new BasicNameValuePair(name, value));
        }

        HttpEntity httpEntity;
        try {
            httpEntity = new UrlEncodedFormEntity(dataList, CHAR_SET);
        } catch (UnsupportedEncodingException e) {
            throw new InvalidQueryException(e);
        }

        return httpEntity;
    }

    private String getUrlPrefix(boolean useSecure) {
        return (useSecure ? "https" : "http") + "://" + this.host + this.apiPath;
    }

    /**
     * Returns null when no session cookie is stored.
     */
    public String getSessionId() {
        Cookie cp = preferences.getSessionCookie();
        String value = null;
        if(cp != null){
            value = cp.getValue();
        }
        return value;
    }

    private void loadCookies() {
        CookieStore cs = client.getCookieStore();
        // The store is cleared first so cookies removed from preferences also disappear from the
        // client before each stored cookie is added.
        cs.clear();

        Log.i(TAG, "Loading cookies");

        for (Cookie cookie : preferences.getCookies()) {
            Log.i(TAG, String.format("ModifiableCookie loaded: {%s}", cookie.getName()));
            cs.addCookie(cookie);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Preference keys other than "cookies" are ignored.
        if ("cookies".equals(key)) {
            loadCookies();
        }
    }

    public Preferences getPreferences() {
        return this.preferences;
    }
}
