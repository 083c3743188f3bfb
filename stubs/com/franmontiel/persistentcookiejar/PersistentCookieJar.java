/*
 * Stand-in for the PersistentCookieJar library, which no registry serves: only what the SDK's
 * Http calls. It keeps cookies in its cache and hands them to the persistor.
 */
package com.franmontiel.persistentcookiejar;

import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

public class PersistentCookieJar {
  private final SetCookieCache cache;
  private final SharedPrefsCookiePersistor persistor;

  public PersistentCookieJar(SetCookieCache cache, SharedPrefsCookiePersistor persistor) {
    this.cache = cache;
    this.persistor = persistor;
  }
}
