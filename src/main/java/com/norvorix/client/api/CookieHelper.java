/*
 * Converts between Apache cookies, ModifiableCookie objects and cookie header text. getCookies
 * wraps each Apache cookie, and getCookieString joins each cookie's toString output. parseCookie
 * scans a Set-Cookie style string with one index i, filling in the given host and path as
 * defaults. Its outer loop reads a name and optional value, and an inner loop consumes attributes
 * until a comma starts the next cookie or the string ends.
 */
package com.norvorix.client.api;

import static com.norvorix.client.api.ModifiableCookie.DOMAIN;
import static com.norvorix.client.api.ModifiableCookie.EXPIRES;
import static com.norvorix.client.api.ModifiableCookie.HTTP_ONLY;
import static com.norvorix.client.api.ModifiableCookie.MAX_AGE;
import static com.norvorix.client.api.ModifiableCookie.PATH;
import static com.norvorix.client.api.ModifiableCookie.SECURE;

import android.util.Log;

import com.norvorix.client.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

public class CookieHelper {

    private final static String LOGTAG = "CookieHelper";

    private final static char COMMA = ',';
    private final static char SEMICOLON = ';';
    private final static char EQUAL = '=';
    private final static char QUOTATION = '"';
    private final static char WHITE_SPACE = ' ';
    /**
     * Values longer than this are cut to their first 4096 characters rather than rejected.
     */
    private final static int MAX_COOKIE_LENGTH = 4096;

    /**
     * Precomputed for the case-insensitive prefix match of the secure and httponly flags in the
     * attribute loop.
     */
    private final static int SECURE_LENGTH = SECURE.length();
    private final static int HTTP_ONLY_LENGTH = HTTP_ONLY.length();

    public static List<ModifiableCookie> getCookies(List<Cookie> cookies) {
        List<ModifiableCookie> newCookies = new ArrayList<ModifiableCookie>();
        for (Cookie cookie : cookies) {
            newCookies.add(new ModifiableCookie(cookie));
        }
        return newCookies;
    }

    /**
     * Example with host h and path p: "a=1; path=/x, b" yields a=1 with domain h and path /x, then
     * b with a null value and path p. An unterminated quoted value returns only the cookies
     * completed so far.
     */
    public static ArrayList<ModifiableCookie> parseCookie(String defaultHost, String defaultPath, String cookieString) {
        ArrayList<ModifiableCookie> ret = new ArrayList<ModifiableCookie>();

        ModifiableCookie cookie;
        int i = 0, j, k, l = cookieString.length();
        for (; i >= 0 && i < l;) {

            // skip "WhiteSpace"
            if (cookieString.charAt(i) == WHITE_SPACE) {
                i++;
                continue;
            }
            // get the next token
            j = cookieString.indexOf(SEMICOLON, i);
            k = cookieString.indexOf(EQUAL, i);

            // decide whether this token is a <name>=<value> pair or a bare name
            cookie = new ModifiableCookie(defaultHost, defaultPath);
            // A name=value pair is read only when an '=' exists and no ';' comes before it;
            // otherwise the token up to the next ';' or the end is a bare name.
            if ((j == -1 || j >= k) && (k != -1)) {
                // this token is <attr-value> cookies
                cookie.setName(cookieString.substring(i,k));
                // a quoted value may contain separators, so search from its closing quotation
                if ((k < l-1) && (cookieString.charAt(k+1) == QUOTATION)) {
                    // i jumps to the closing quote so that the semicolon search below skips
                    // separators inside the quotes; the stored value keeps its quotation marks.
                    i = cookieString.indexOf(QUOTATION, k+2);
                    if (i == -1) {
                        // missing terminating quotation
                        // bad structure for the cookie
                        return ret;
                    }
                }
                j = cookieString.indexOf(SEMICOLON, i);
                if (j == -1) {
                    j = l;
                }
                // For example, if j-k is 5000, the value is the 4096 characters that follow '='.
                if (j-k > MAX_COOKIE_LENGTH) {
                    cookie.setValue(cookieString.substring(k+1, k+1+MAX_COOKIE_LENGTH));
                } else if ((k+1 == j) || (j < k))  {
                    cookie.setValue("");
                } else {
                    cookie.setValue(cookieString.substring(k+1, j));
                }
            }  else {
                if (j == -1) {
                    j = l;
                }
                cookie.setName(cookieString.substring(i,j));
                // A bare name gets a null value, which ModifiableCookie.toString prints as
                // "name=null".
                cookie.setValue(null);
            }

            // The attribute loop starts at the ';' or the end that closed the name/value token.
            i = j;
            // parse the attributes of this cookie
            for (;i >= 0 && i < l;) {
                // skip WHITE_SPACE and SEMICOLON
                if (cookieString.charAt(i) == WHITE_SPACE || cookieString.charAt(i) == SEMICOLON) {
                    i++;
                    continue;
                }
                // A comma ends this cookie's attributes, which is why the expires date comma needs
                // special handling below.
                if (cookieString.charAt(i) == COMMA) {
                    // entry , separator
                    i++;
                    break;
                }
                // Flags carry no value; an '=' right after the flag is consumed and scanning
                // resumes at what follows.
                if (l - i >= SECURE_LENGTH &&
                        cookieString.substring(i, i+SECURE_LENGTH).equalsIgnoreCase(SECURE)) {
                    i += SECURE_LENGTH;
                    cookie.setSecure(true);

                    if (i == l) {
                        break;
                    }
                    if (cookieString.charAt(i) == EQUAL) {
                        i++;
                    }
                    continue;
                }
                // httponly is matched only to step past it; nothing on the cookie records it.
                if (l - i >= HTTP_ONLY_LENGTH &&
                        cookieString.substring(i, i+HTTP_ONLY_LENGTH).equalsIgnoreCase(HTTP_ONLY)) {
                    i += HTTP_ONLY_LENGTH;

                    if (i == l) {
                        break;
                    }
                    if (cookieString.charAt(i) == EQUAL) {
                        i++;
                    }
                    continue;
                }

                k = cookieString.indexOf(EQUAL, i);
                if (k > 0) {
                    // has "="
                    String attrName = cookieString.substring(i, k).toLowerCase();
                    String attrValue;
                    // an expires date contains a comma after the weekday, skip past it
                    if(attrName.equals(EXPIRES)){
                        // If a comma lies within 10 characters after '=', as after a weekday name,
                        // i moves past it so the separator search below does not end the date
                        // there. attrValue still starts at k+1, so the weekday stays in the parsed
                        // text.
                        int separatorEndIndex = cookieString.indexOf(COMMA, k);
                        boolean validDateExpires = (separatorEndIndex != -1) && ((separatorEndIndex - k) <= 10);
                        if(validDateExpires){
                            i = separatorEndIndex + 1;
                        }
                    }
                    j = cookieString.indexOf(SEMICOLON, i); // XXX what is the valid separators
                    int separatorEndIndex = cookieString.indexOf(COMMA, i);

                    // The value ends at whichever of ';' or ',' comes first, or at the end of the
                    // string if neither is found.
                    if((j == -1 && separatorEndIndex == -1)){
                        j = l;
                        // is the end char for this attrValue
                    } else if(j == -1){
                        j = separatorEndIndex; // separator is COMMA
                    } else if(separatorEndIndex == -1){
                        j = j; // separator is SEMICOLON
                    } else {
                        j = (j < separatorEndIndex)? j : separatorEndIndex;
                        // SEMICOLON is near then COMMA
                    }

                    attrValue = cookieString.substring(k+1, j);
                    // Surrounding quotes are stripped only when the value is longer than two
                    // characters and a closing quote exists.
                    if (attrValue.length() > 2 && attrValue.charAt(0) == QUOTATION) {
                        // getting attr values
                        int idx = attrValue.indexOf(QUOTATION, 1);
                        if (idx > 0) {
                            attrValue = attrValue.substring(1, idx);
                        }
                    }

                    if (attrName.equals(EXPIRES)) {
                        try {
                            // An unparseable date is logged and leaves expires unchanged (-1
                            // unless set earlier).
                            cookie.setExpires(DateUtils.parseDate(attrValue).getTime());
                        } catch(DateParseException dpe) {
                            Log.e(LOGTAG, "illegal format for expires: " + attrValue);
                        }
                    } else if(attrName.equals(MAX_AGE)) {
                        try {
                            // max-age seconds become an absolute time in milliseconds, for example
                            // max-age=60 gives now plus 60000.
                            cookie.setExpires(System.currentTimeMillis() + (1000L * Long.parseLong(attrValue)));
                        } catch(NumberFormatException nfe) {
                            Log.e(LOGTAG, "illegal format for max-age: " + attrValue);
                        }
                    } else if(attrName.equals(PATH)) {
                        // Empty path or domain values are ignored, keeping the defaults from the
                        // constructor.
                        if(attrValue.length() > 0)
                            cookie.setPath(attrValue);
                    } else if(attrName.equals(DOMAIN)) {
                        if(attrValue.length() > 0)
                            cookie.setDomain(attrValue);
                    }
                    i = j;
                } else {
                    // attr with no value (domain and path could come here)
                    i=l; // XXX
                }
            }
            // avoid empty and not well formed cookies
            if (cookie != null && cookie.getDomain() != null) ret.add(cookie);
        }
        return ret;
    }

    public static String getCookieString(List<ModifiableCookie> cookieList) {
        List<String> cookieStrings = new ArrayList<String>();
        for (Cookie cookie : cookieList) {
            cookieStrings.add(cookie.toString());
        }
        // Cookies are joined with ", ", the same separator parseCookie uses to split cookies.
        return Utils.join(cookieStrings, ", ");
    }
}
