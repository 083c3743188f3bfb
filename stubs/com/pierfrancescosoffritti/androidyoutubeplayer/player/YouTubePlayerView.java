/*
 * Stand-in for the YouTube player library's view. It draws no picture: it reports itself ready
 * once laid out, and a loaded video as playing, its current second once a second on the main
 * looper, then its end after VIDEO_LENGTH seconds; pause stops it.
 */
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerListener;

import java.util.ArrayList;
import java.util.List;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer {
  public static final int VIDEO_LENGTH = 30;

  private final List<YouTubePlayerListener> listeners = new ArrayList<>();
  private float second;

  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      second += 1;
      for (YouTubePlayerListener listener : new ArrayList<>(listeners)) {
        listener.onCurrentSecond(second);
      }
      if (second >= VIDEO_LENGTH) {
        setState(PlayerConstants.PlayerState.ENDED);
      } else {
        postDelayed(this, 1000);
      }
    }
  };

  public YouTubePlayerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    post(new Runnable() {
      @Override
      public void run() {
        for (YouTubePlayerListener listener : new ArrayList<>(listeners)) {
          listener.onReady();
        }
      }
    });
  }

  @Override
  public void addListener(YouTubePlayerListener listener) {
    listeners.add(listener);
  }

  @Override
  public void loadVideo(String videoId, float startSeconds) {
    removeCallbacks(tick);
    second = startSeconds;
    setState(PlayerConstants.PlayerState.PLAYING);
    postDelayed(tick, 1000);
  }

  @Override
  public void pause() {
    removeCallbacks(tick);
    setState(PlayerConstants.PlayerState.PAUSED);
  }

  private void setState(PlayerConstants.PlayerState state) {
    for (YouTubePlayerListener listener : new ArrayList<>(listeners)) {
      listener.onStateChange(state);
    }
  }
}
