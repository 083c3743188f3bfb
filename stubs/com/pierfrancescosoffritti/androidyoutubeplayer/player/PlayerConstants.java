/*
 * Stand-in for the YouTube player library (a renderer, not served by any registry): only the
 * members that CustomYoutubeUIController and YoutubeActivity use.
 */
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

public class PlayerConstants {
  public enum PlayerState { UNSTARTED, PLAYING, PAUSED, BUFFERING, VIDEO_CUED, ENDED }

  public enum PlayerError { VIDEO_NOT_FOUND }
}
