package com.torvito.sdk.backend.model;

/**
 * A YouTube gig: the task id and timestamp to verify with, and the video to watch.
 */
public class YoutubeGigsResponse {
  public boolean success;
  public String gid;
  public int ts;
  public VideoInfo video_info;

  public static class VideoInfo {
    public String id;
    public int min_watch_time;
  }
}
