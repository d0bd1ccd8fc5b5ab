/*
 * Shows a web page inside the app after copying the app's stored HTTP cookies into the WebView
 * cookie manager, so the page can use the same session as the app's own requests. onCreate does
 * everything in order. It sets up the WebView with JavaScript and an in-app client, then copies
 * each stored cookie under its own domain and adds one extra logged-in cookie. It then asks the
 * cookie sync manager to persist them, and only after that sets the title and loads the URL taken
 * from the intent extras.
 */
package com.lanrodex.circus.profile;

import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brarano.api.communication.CookieHelper;
import com.brarano.api.communication.MultiProcessAwareCookieStore;
import com.brarano.cabin.R;
import com.brarano.cabin.base.CabinBaseActivity;

import org.apache.http.cookie.Cookie;

public class SettingsOnWebActivity extends CabinBaseActivity
{
	/**
	 * Intent extra keys read at the end of onCreate; the caller supplies the page address and the
	 * action bar title.
	 */
	public static final String EXTRA_URL = "ExtraUrl";
	public static final String EXTRA_TITLE = "ExtraTitle";

	private static final String TAG = SettingsOnWebActivity.class.getSimpleName();

	protected WebView mWebView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_on_web);

		mWebView = (WebView) findViewById(R.id.webview);

		// A plain WebViewClient makes link navigation stay inside this WebView instead of being
		// handed to another app.
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);

		// The sync manager has to be created before getInstance() is used further down.
		CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        MultiProcessAwareCookieStore store = new MultiProcessAwareCookieStore(SettingsOnWebActivity.this);
        String cookieDomain = null;
        for(Cookie aCookie : store.getCookies())
        {
        	cookieDomain = aCookie.getDomain();
            cookieManager.setCookie(cookieDomain, CookieHelper.getCookieString(aCookie.getName(), aCookie.getValue(), cookieDomain));
        }
        
        // This extra flag is set only under the last cookie's domain, so it assumes all stored
        // cookies share one domain; with no stored cookies it is not set.
        if(cookieDomain != null)
        {
            cookieManager.setCookie(cookieDomain, CookieHelper.getCookieString("cabin.auth.loggedin", "true", cookieDomain));
        }

        // Runs after every setCookie call above and before loadUrl below, so the page is requested
        // only once all cookies have been handed over.
        CookieSyncManager.getInstance().sync();

        Log.d(TAG, "Setting cookies with domain: " + cookieDomain);
		if(getIntent() != null)
		{
			getActionBar().setTitle(getIntent().getStringExtra(EXTRA_TITLE));
			mWebView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
		}
	}
}
