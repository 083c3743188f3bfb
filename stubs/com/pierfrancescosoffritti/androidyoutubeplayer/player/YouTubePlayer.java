/*
 * Stand-in for the YouTube player library: the player that the controller drives.
 */
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerListener;

public interface YouTubePlayer {
  void loadVideo(String videoId, float startSeconds);

  void pause();

  void addListener(YouTubePlayerListener listener);
}
