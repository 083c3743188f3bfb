/*
 * Stand-in for the PersistentCookieJar library's persistor: only its constructor is called. It
 * opens the preferences file that would hold the cookies.
 */
package com.franmontiel.persistentcookiejar.persistence;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsCookiePersistor {
  private final SharedPreferences preferences;

  public SharedPrefsCookiePersistor(Context context) {
    preferences = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE);
  }
}
