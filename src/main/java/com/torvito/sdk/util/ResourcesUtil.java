/*
 * Keeps the application context so static code such as Error can resolve strings and colors; init
 * must run before any lookup.
 */
package com.torvito.sdk.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;

public class ResourcesUtil {
  private static Context sContext;

  public static void init(Context context) {
    sContext = context.getApplicationContext();
  }

  public static String getString(int id) {
    return sContext.getString(id);
  }

  public static int getColor(int id) {
    return ContextCompat.getColor(sContext, id);
  }
}
