/*
 * Mutable cookie implementing Apache's Cookie interface, built either with a default domain and
 * path or as a copy of another Cookie. expires holds epoch milliseconds; CookieHelper sets it from
 * expires or max-age and matches its lower-cased attribute names against the constants here.
 * toString writes the cookie back as name=value followed by expires, path, domain and secure,
 * separated by semicolons.
 */
package com.norvorix.client.api;

import com.norvorix.client.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.DateUtils;

public class ModifiableCookie implements Cookie {

    public static final String SECURE = "secure";
    public static final String MAX_AGE = "max-age";
    public static final String EXPIRES = "expires";
    public static final String HTTP_ONLY = "httponly";
    public static final String DOMAIN = "domain";
    public static final String PATH = "path";

    public static final String HTTPS = "https";

    private String comment;
    private String commentURL;
    private String domain;
    /**
     * -1 when built with defaults and never set, 0 when copied from a cookie without an expiry
     * date, otherwise epoch milliseconds.
     */
    private long expires;
    private String name;
    private String path;
    private int[] ports;
    private String value;
    private int version;
    private boolean secure;

    ModifiableCookie() {
    }

    public ModifiableCookie(String defaultDomain, String defaultPath) {
        this.domain = defaultDomain;
        this.path = defaultPath;
        // -1 marks no expiry yet; toString and isExpired treat only positive values as a date.
        this.expires = -1;
    }

    public ModifiableCookie(Cookie cookie) {
        this.comment = cookie.getComment();
        this.commentURL = cookie.getCommentURL();
        this.domain = cookie.getDomain();
        // A missing expiry becomes 0, for which isPersistent returns false, while -1 from the
        // other constructor makes it return true.
        this.expires = cookie.getExpiryDate() == null ? 0 : cookie.getExpiryDate().getTime();
        this.name = cookie.getName();
        this.path = cookie.getPath();
        this.ports = cookie.getPorts();
        this.value = cookie.getValue();
        this.version = cookie.getVersion();
        this.secure = cookie.isSecure();
    }

    @Override
    public String toString() {
        List<String> nameValues = new ArrayList<String>();
        // A null value is printed as the text "null" by string concatenation.
        nameValues.add(this.name + "=" + this.value);
        // expires is written only when positive, in the format produced by DateUtils.formatDate.
        if (this.expires > 0) {
            nameValues.add(EXPIRES + "=" + DateUtils.formatDate(new Date(this.expires)));
        }
        if (this.path != null) {
            nameValues.add(PATH + "=" + this.path);
        }
        if (this.domain != null) {
            nameValues.add(DOMAIN + "=" + this.domain);
        }
        if (this.secure) {
            nameValues.add(SECURE);
        }
        return Utils.join(nameValues, "; ");
    }

    @Override
    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    @Override
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public long getExpires() {
        return expires;
    }

    public void setExpires(long expires) {
        this.expires = expires;
    }

    @Override
    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    @Override
    public String getComment() {
        return comment;
    }

    @Override
    public String getCommentURL() {
        return commentURL;
    }

    @Override
    public Date getExpiryDate() {
        // A new Date is built on every call; for the unset values 0 and -1 it falls at or just
        // before the epoch.
        return new Date(this.expires);
    }

    @Override
    public int[] getPorts() {
        return ports;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public boolean isExpired(Date date) {
        // A session cookie (no expires or max-age: -1 or 0) never expires here.
        return expires > 0 && date.after(getExpiryDate());
    }

    @Override
    public boolean isPersistent() {
        return expires != 0;
    }

}
