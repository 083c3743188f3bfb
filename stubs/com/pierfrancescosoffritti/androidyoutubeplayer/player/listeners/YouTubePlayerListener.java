/*
 * Stand-in for the YouTube player library: what a player tells its listeners.
 */
package com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;

public interface YouTubePlayerListener {
  void onReady();

  void onStateChange(PlayerConstants.PlayerState state);

  void onCurrentSecond(float second);

  void onError(PlayerConstants.PlayerError error);
}
