/*
 * Plain data holder for the backend's notice answer: a credential result with app key and message,
 * a gigs switch, and a flag.
 */
package com.torvito.sdk.backend.model;

/**
 * The backend's answer to the notice request.
 */
public class NoticeResponse {
  public Credential credential;
  public Enable enable;
  public boolean is_police;

  public static class Credential {
    public String app_key;
    public boolean success;
    public String msg;
  }

  public static class Enable {
    public boolean enable_gigs;
  }
}
