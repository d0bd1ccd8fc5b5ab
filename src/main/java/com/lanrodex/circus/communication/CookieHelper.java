/*
 * Reads the session cookie from the app's persistent cookie store and builds a cookie string for a
 * given token.
 */
package com.lanrodex.circus.communication;

import android.content.Context;
import android.net.Uri;

import com.loopj.android.http.PersistentCookieStore;
import com.lanrodex.circus.CircusProperties;

import java.util.List;

import org.apache.http.cookie.Cookie;

public class CookieHelper {
	private static final String TAG = CookieHelper.class.getSimpleName();
	public static final String AUTHENTICATION_COOKIE_NAME = "connect.sid";
	
	/**
	 * Returns the value of the first cookie named connect.sid, or null when the store has no such
	 * cookie.
	 */
	public static String getAuthenticationToken(Context context) {
		//Get the persistent cookie if it exists
		PersistentCookieStore cs = new PersistentCookieStore(context);		        
        List<Cookie> cookies = cs.getCookies();
        
		String tokenString = null;
        for (Cookie cookie : cookies) {
        	if (AUTHENTICATION_COOKIE_NAME.equals(cookie.getName())) {
        		tokenString = cookie.getValue();
				break;
        	}
        }
        
        return tokenString;
	}
	
	public static String getAuthenticationCookieString(String token) {
		// api.domain is a URL such as "https://host/"; the cookie's domain is its host.
		return getCookieString(AUTHENTICATION_COOKIE_NAME, token, Uri.parse(CircusProperties.getInstance().getStringProperty("api.domain")).getHost());
	}
	
	/**
	 * Example: ("connect.sid", "abc", "host") gives "connect.sid=abc; domain=host". Name and value
	 * are written as given, without encoding.
	 */
	public static String getCookieString(String name, String value, String domain) {
		StringBuilder cookieString = new StringBuilder();
        cookieString.append(name).append("=").append(value);
        cookieString.append("; ");
        cookieString.append("domain=").append(domain);
        
        return cookieString.toString();
	}
}
