/*
 * Backs OkHttp's cookie jar with the WebView CookieManager. Cookies set by HTTP responses become
 * visible to WebViews, and cookies held by WebViews are sent with HTTP requests.
 */
package com.torvito.sdk.common;

import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class SyncCookieHandler implements CookieJar {
  private CookieManager webviewCookieManager;

  public SyncCookieHandler() {
    webviewCookieManager = CookieManager.getInstance();
  }

  @Override
  public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
    String urlString = url.toString();
    for (Cookie cookie : cookies) {
      webviewCookieManager.setCookie(urlString, cookie.toString());
    }
  }

  @Override
  public List<Cookie> loadForRequest(HttpUrl url) {
    String urlString = url.toString();
    String cookiesString;
    try {
      cookiesString = webviewCookieManager.getCookie(urlString);
    } catch (IllegalStateException e) {
      cookiesString = null;
    }

    if (cookiesString != null && !cookiesString.isEmpty()) {
      // A stored string such as "a=1; b=2" becomes "a=1" and " b=2", and each is parsed against
      // the request URL. Entries that fail to parse are dropped.
      String[] cookieHeaders = cookiesString.split(";");
      List<Cookie> cookies = new ArrayList<>(cookieHeaders.length);
      for (String header : cookieHeaders) {
        Cookie cookie = Cookie.parse(url, header);
        if (cookie != null && cookie.value() != null && cookie.name() != null) {
          cookies.add(cookie);
        }
      }
      return cookies;
    }
    return Collections.emptyList();
  }
}
