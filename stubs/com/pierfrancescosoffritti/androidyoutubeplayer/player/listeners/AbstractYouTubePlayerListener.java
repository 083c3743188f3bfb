/*
 * Stand-in for the YouTube player library: a listener that ignores every event it does not
 * override.
 */
package com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;

public abstract class AbstractYouTubePlayerListener implements YouTubePlayerListener {
  @Override
  public void onReady() {
  }

  @Override
  public void onStateChange(PlayerConstants.PlayerState state) {
  }

  @Override
  public void onCurrentSecond(float second) {
  }

  @Override
  public void onError(PlayerConstants.PlayerError error) {
  }
}
