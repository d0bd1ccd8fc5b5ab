package com.brarano.cabin.retrofit;

import android.content.Context;

import com.brarano.api.communication.CookieHelper;

import retrofit.RequestInterceptor;

/**
 * Intercipts the Retrofit request and decorates the requests with the authtoken cookie
 * header so that we need not explicitly call it in every single request.
 */
public class AuthRequestInterceptor implements RequestInterceptor {
  String mAuthCookie;

  /**
   * The cookie string is built once here, so a token that changes later is not picked up until a
   * new interceptor is created.
   */
  public AuthRequestInterceptor(Context context) {
    mAuthCookie = CookieHelper.getAuthenticationCookieString(
        CookieHelper.getAuthenticationToken(context));
  }

  @Override
  public void intercept(RequestFacade request) {
    // Every request through this interceptor gets the same Cookie header.
    request.addHeader("Cookie", mAuthCookie);
  }

}
