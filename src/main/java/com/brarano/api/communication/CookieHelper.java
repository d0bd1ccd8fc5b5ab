/*
 * Reads the session cookie from the persistent cookie store and formats cookie strings for it.
 */
package com.brarano.api.communication;

import android.content.Context;

import com.loopj.android.http.PersistentCookieStore;

import java.util.List;

import org.apache.http.cookie.Cookie;

public class CookieHelper {

    private static final String TAG = CookieHelper.class.getSimpleName();

    public static final String AUTHENTICATION_COOKIE_NAME = "connect.sid";

    /**
     * Builds a new store from the context and returns the value of the first cookie named
     * connect.sid, or null when there is none.
     */
    public static String getAuthenticationToken(Context context) {
        String authenticationToken = null;

        PersistentCookieStore cookieStore = new PersistentCookieStore(context);
        List<Cookie> cookies = cookieStore.getCookies();

        for (Cookie aCookie : cookies) {
            if (AUTHENTICATION_COOKIE_NAME.equals(aCookie.getName())) {
                authenticationToken = aCookie.getValue();
                break;
            }
        }

        return authenticationToken;
    }

    public static String getAuthenticationCookieString(String authenticationToken) {
        return getCookieString(AUTHENTICATION_COOKIE_NAME, authenticationToken, "www.server.example");
    }

    /**
     * Joins the parts without escaping: name "a", value "b", domain "d" gives "a=b; domain=d", and
     * a null value is written as "null".
     */
    public static String getCookieString(String name, String value, String domain) {
        StringBuilder sb = new StringBuilder();
        sb.append(name);
        sb.append("=");
        sb.append(value);
        sb.append("; domain=");
        sb.append(domain);
        return sb.toString();
    }
}
