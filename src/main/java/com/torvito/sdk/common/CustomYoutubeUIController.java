/*
 * Drives the overlay around an embedded YouTube player for a watch-to-earn loop.
 * initializeYtVideoInfo shows a loading panel and schedules DelayRunnable, which loads the video
 * after mInterval milliseconds. While the first play is under the minimum watch time,
 * onCurrentSecond shows a disabled countdown on the skip button, and at the minimum it notifies
 * the Listener through videoReachEndpoint. verifiedYtVideo then holds the next video and switches
 * to it at once when auto skip is on or the current video has ended; otherwise it waits for the
 * skip click or the ENDED state. The auto skip choice is kept in shared preferences.
 */
package com.torvito.sdk.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import com.torvito.sdk.R;
import com.torvito.sdk.backend.model.YoutubeGigsResponse;
import com.torvito.sdk.util.ResourcesUtil;
import com.torvito.sdk.util.SharedPreferencesUtil;
import com.torvito.sdk.util.Utils;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;

public class CustomYoutubeUIController extends AbstractYouTubePlayerListener implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

  private static final String YT_IS_AUTO_SKIP = "yt_is_auto_skip";
  /**
   * Milliseconds. A constructor interval of zero or below keeps 10000.
   */
  private int mInterval = 10000; // delay before loading the next Yt video
  private Context context;
  private View mPanel;
  private Button mSkipButton;
  private View mLoadingBar;
  private Button mStopButton;
  private SwitchCompat mAutoSkipToggle;
  private View mAutoSkipContainer;

  private Handler mHandler;
  /**
   * Set only when the context implements Listener, and the callbacks call it without a null check,
   * so such a context is required.
   */
  private Listener mListener;

  private int mMinWatchTime;
  private boolean mPlayerIsPlaying;
  private String mIdVideoPlaying;
  /**
   * The verified next video, held until a skip click, an ENDED state or auto skip picks it up.
   */
  private YoutubeGigsResponse mNextYtInfo;
  private int mTimestamp;
  private YouTubePlayer youTubePlayer;
  /**
   * True from DelayRunnable until the minimum watch time is reported, so the report fires at most
   * once per loaded video.
   */
  private boolean mFirstTime;
  /**
   * Lets verifiedYtVideo advance straight away if the video ended before verification arrived.
   */
  private boolean mIsYtEnded;
  private float mTempVideoSecond;
  private SharedPreferencesUtil mPref;

  public CustomYoutubeUIController(Context context, View rootView, YouTubePlayer youTubePlayer, int interval) {
    this.context = context;
    if (context instanceof Listener) {
      mListener = (Listener) context;
    }

    this.youTubePlayer = youTubePlayer;

    if (interval > 0) {
      mInterval = interval;
    }

    initViews(rootView);
    mPref = new SharedPreferencesUtil(context);
  }

  private void initViews(View rootView) {
    mPanel = rootView.findViewById(R.id.panel);
    mSkipButton = rootView.findViewById(R.id.skip_button);
    mLoadingBar = rootView.findViewById(R.id.progress_bar);
    mAutoSkipContainer = rootView.findViewById(R.id.yt_auto_skip_container);
    mAutoSkipToggle = rootView.findViewById(R.id.yt_auto_skip);
    mStopButton = rootView.findViewById(R.id.stop_button);

    mAutoSkipToggle.setOnCheckedChangeListener(this);
    mSkipButton.setOnClickListener(this);
    mStopButton.setOnClickListener(this);
  }

  @Override
  public void onReady() {
  }

  @Override
  public void onStateChange(PlayerConstants.PlayerState state) {
    // Clears the black panel once playback, buffering or cueing begins.
    if (state == PlayerConstants.PlayerState.PLAYING || state == PlayerConstants.PlayerState.BUFFERING || state == PlayerConstants.PlayerState.VIDEO_CUED) {
      mPlayerIsPlaying = true;
      mPanel.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
    } else if (state == PlayerConstants.PlayerState.ENDED) {
      mPlayerIsPlaying = false;
      if (mNextYtInfo != null) {
        initializeYtVideoInfo(mNextYtInfo);
      }
      mIsYtEnded = true;
    }
  }

  @Override
  public void onCurrentSecond(float second) {
    int currentSecond = Math.round(second);
    // Matches only when the rounded second equals mMinWatchTime exactly: for a 30 second minimum,
    // 29.6 rounds to 30 and fires.
    if (currentSecond == mMinWatchTime && mFirstTime) {
      mFirstTime = false;
      mListener.videoReachEndpoint(mIdVideoPlaying, mTimestamp);
      mSkipButton.setVisibility(View.GONE);
      return;
    }

    if (mFirstTime && currentSecond < mMinWatchTime) {
      mSkipButton.setVisibility(View.VISIBLE);
      // Example: with a minimum of 30, a second of 12.4 rounds to 12, so the countdown shows 18.
      initSkipAdCountDown(String.format(ResourcesUtil.getString(R.string.yt_skip_video_count_down), mMinWatchTime - currentSecond));
    }
  }

  @Override
  public void onError(PlayerConstants.PlayerError error) {
    super.onError(error);
    mPanel.setBackgroundColor(ResourcesUtil.getColor(android.R.color.black));
    mListener.videoNotAvailable();
  }

  @Override
  public void onClick(View view) {
    int id = view.getId();
    if (id == R.id.skip_button) {
      mPlayerIsPlaying = false;
      if (mNextYtInfo != null) {
        initializeYtVideoInfo(mNextYtInfo);
      }
    } else if (id == R.id.stop_button) {
      mListener.forceStopVideo();
    }
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    if (buttonView.getId() == R.id.yt_auto_skip) {
      mAutoSkipToggle.setChecked(isChecked);
      mPref.putBooleanValue(YT_IS_AUTO_SKIP, isChecked);
    }
  }

  public void initializeYtVideoInfo(YoutubeGigsResponse ytInfo) {
    // Ignored while playing. Callers that must switch videos first set mPlayerIsPlaying to false,
    // as onClick and verifiedYtVideo do.
    if (!mPlayerIsPlaying) {
      youTubePlayer.pause();
      mPanel.setBackgroundColor(ResourcesUtil.getColor(android.R.color.black));
      if (ytInfo.success) {
        mMinWatchTime = ytInfo.video_info.min_watch_time;
        mIdVideoPlaying = ytInfo.gid;
        mTimestamp = ytInfo.ts;
        mLoadingBar.setVisibility(View.VISIBLE);
        mAutoSkipContainer.setVisibility(View.VISIBLE);
        mStopButton.setVisibility(View.VISIBLE);
        mAutoSkipToggle.setChecked(mPref.getBooleanValue(YT_IS_AUTO_SKIP, false));
        mSkipButton.setVisibility(View.GONE);

        // Bound to the main looper, so DelayRunnable touches views on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
        mHandler.postDelayed(new DelayRunnable(ytInfo.video_info.id), mInterval);
        mNextYtInfo = null;
      } else {
        mPanel.setBackgroundColor(ResourcesUtil.getColor(android.R.color.black));
        mListener.videoNotAvailable();
      }
    }
  }

  public void onDestroy() {
    if (mHandler != null) {
      // Cancels a pending DelayRunnable so no video loads after teardown.
      mHandler.removeCallbacksAndMessages(null);
    }
    mAutoSkipToggle.setOnCheckedChangeListener(null);
    mStopButton.setOnClickListener(null);
  }

  public void verifiedYtVideo(YoutubeGigsResponse ytInfo) {
    mNextYtInfo = ytInfo;
    initSkipAd();
    // Reads the stored preference rather than the toggle; onCheckedChanged keeps the two in step.
    if (mPref.getBooleanValue(YT_IS_AUTO_SKIP, false) || mIsYtEnded) {
      mPlayerIsPlaying = false;
      initializeYtVideoInfo(mNextYtInfo);
    }
  }

  private void initSkipAdCountDown(String text) {
    mSkipButton.setText(text);
    mSkipButton.setTextSize(12);
    int padding = Utils.dpToPx(8);
    mSkipButton.setPadding(padding, padding, padding, padding);
    mSkipButton.setEnabled(false);
  }

  private void initSkipAd() {
    mSkipButton.setText(R.string.yt_skip_video);
    int padding = Utils.dpToPx(8);
    mSkipButton.setPadding(padding, padding, padding, padding);
    mSkipButton.setEnabled(true);
    mSkipButton.setVisibility(View.VISIBLE);
  }

  public interface Listener {
    void videoReachEndpoint(String id, int timeStamp);

    void videoNotAvailable();

    void forceStopVideo();
  }

  class DelayRunnable implements Runnable {
    private String mVideoId;

    public DelayRunnable(String videoId) {
      this.mVideoId = videoId;
    }

    @Override
    public void run() {
      // Reset here so the countdown and the endpoint report start fresh for the newly loaded
      // video.
      mFirstTime = true;
      youTubePlayer.loadVideo(mVideoId, 0);
      mIsYtEnded = false;
      mNextYtInfo = null;
      mLoadingBar.setVisibility(View.GONE);
      mAutoSkipContainer.setVisibility(View.GONE);
      mStopButton.setVisibility(View.GONE);
    }
  }
}
