/*
 * Stateless helpers: app version lookup, URL query encoding and decoding, a connectivity check,
 * SHA-256 hex digests and dp-to-pixel conversion.
 */
package com.torvito.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class Utils {
  private static final String UTF_8 = "UTF-8";

  public static String getAppVersion(Activity activity) {
    try {
      return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      // An unknown package gives an empty version instead of an exception.
      return "";
    }
  }

  /**
   * Builds "key=value&..." with both sides URL encoded; queryToHashMap reads it back.
   */
  public static String hashMapToQuery(HashMap<String, String> map) {
    StringBuilder query = new StringBuilder();
    try {
      for (Map.Entry<String, String> entry : map.entrySet()) {
        // Puts a separator before every pair except the first.
        if (query.length() > 0) {
          query.append('&');
        }
        query.append(URLEncoder.encode(entry.getKey(), UTF_8)).append('=');
        // A null value is written as "key=" with nothing after it, which queryToHashMap reads back
        // as an empty string, not null.
        if (entry.getValue() != null) {
          query.append(URLEncoder.encode(entry.getValue(), UTF_8));
        }
      }
    } catch (UnsupportedEncodingException e) {
      // UTF-8 support is guaranteed by Java; rethrowing unchecked keeps the signature free of
      // checked exceptions.
      throw new IllegalStateException(e);
    }
    return query.toString();
  }

  public static HashMap<String, String> queryToHashMap(String query) {
    HashMap<String, String> map = new HashMap<>();
    if (query == null || query.isEmpty()) {
      return map;
    }
    try {
      // split drops trailing empty strings, so a trailing '&' adds no entry; for a repeated key,
      // the last value wins.
      for (String pair : query.split("&")) {
        // Only the first '=' splits the pair, so "a=b=c" gives key a and value "b=c"; a pair
        // without '=' maps to an empty value.
        int index = pair.indexOf('=');
        String key = index < 0 ? pair : pair.substring(0, index);
        String value = index < 0 ? "" : pair.substring(index + 1);
        map.put(URLDecoder.decode(key, UTF_8), URLDecoder.decode(value, UTF_8));
      }
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
    return map;
  }

  public static boolean isOnline(Context context) {
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
    // No ConnectivityManager or no active network counts as offline.
    return info != null && info.isConnected();
  }

  /**
   * SHA-256 of the text as lowercase hex, so the backend can compute and compare the same digest.
   */
  public static String javaEncrypt(String text) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder();
      for (byte b : digest) {
        // %02x keeps leading zeros and prints negative bytes as unsigned, so each byte is two
        // characters and the digest is 64 characters.
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  public static int dpToPx(int dp) {
    // Rounds to the nearest pixel using the system density: 10 dp at density 2.75 gives 27.5,
    // rounded to 28.
    return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
  }
}
