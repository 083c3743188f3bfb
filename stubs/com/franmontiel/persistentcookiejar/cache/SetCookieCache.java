/*
 * Stand-in for the PersistentCookieJar library's cookie cache: only its constructor is called.
 */
package com.franmontiel.persistentcookiejar.cache;

import java.util.HashSet;
import java.util.Set;

import okhttp3.Cookie;

public class SetCookieCache {
  private final Set<Cookie> cookies = new HashSet<>();
}
