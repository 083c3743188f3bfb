/*
 * Reads and writes string and boolean values in one private preferences file named torvito_sdk.
 */
package com.torvito.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {
  private static final String PREFERENCES_NAME = "torvito_sdk";
  private SharedPreferences mPreferences;

  public SharedPreferencesUtil(Context context) {
    mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
  }

  public String getStringValue(String key, String defaultValue) {
    return mPreferences.getString(key, defaultValue);
  }

  public void putStringValue(String key, String value) {
    // apply() writes to disk asynchronously but updates the in-memory values at once, so a
    // following get sees the new value.
    mPreferences.edit().putString(key, value).apply();
  }

  public boolean getBooleanValue(String key, boolean defaultValue) {
    return mPreferences.getBoolean(key, defaultValue);
  }

  public void putBooleanValue(String key, boolean value) {
    mPreferences.edit().putBoolean(key, value).apply();
  }
}
