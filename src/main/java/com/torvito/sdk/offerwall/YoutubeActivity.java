/*
 * Plays YouTube gig videos and checks them with the backend. Once the player reports ready, it
 * builds the controller and fetches a video in the background. The controller then calls
 * videoReachEndpoint with the gig id and timestamp, which sends a verify task. Both tasks share
 * executeTaskInBackground and onBackgroundTaskCompleted, told apart by tag, and each successful
 * response goes back to the controller.
 */
package com.torvito.sdk.offerwall;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayerView;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;
import com.torvito.sdk.R;
import com.torvito.sdk.backend.GigsApi;
import com.torvito.sdk.backend.model.YoutubeGigsResponse;
import com.torvito.sdk.common.CustomYoutubeUIController;
import com.torvito.sdk.core.Analytics;
import com.torvito.sdk.core.BackgroundWorker;
import com.torvito.sdk.core.Result;

/**
 * YouTube gigs: watches videos through CustomYoutubeUIController and verifies them with GigsApi.
 */
public class YoutubeActivity extends AppCompatActivity implements CustomYoutubeUIController.Listener,
        BackgroundWorker.Callbacks {
    private static final String TASK_GET_VIDEO = "youtube.get_video";
    private static final String TASK_VERIFY_VIDEO = "youtube.verify_video";

    private CustomYoutubeUIController mController;
    private GigsApi mGigsApi;
    private BackgroundWorker mWorker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube);
        mGigsApi = new GigsApi(this);
        mWorker = new BackgroundWorker(this);

        final YouTubePlayerView player = findViewById(R.id.player);
        player.addListener(new AbstractYouTubePlayerListener() {
            @Override
            public void onReady() {
                // The controller is created only here, so mController stays null until the player
                // is ready; onDestroy checks for that.
                mController = new CustomYoutubeUIController(YoutubeActivity.this,
                        findViewById(android.R.id.content), player, 0);
                player.addListener(mController);
                // The fetch starts only after the controller exists, because its completion hands
                // the video to mController.
                mWorker.executeTask(TASK_GET_VIDEO, null, YoutubeActivity.this);
            }
        });
        Analytics.setScreenName("OfferwallYoutubePage");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mController != null) {
            mController.onDestroy();
        }
    }

    @Override
    public Result executeTaskInBackground(String tag, Bundle params) {
        // Any tag other than the fetch is treated as verify, which reads the id and timestamp that
        // videoReachEndpoint put into params.
        return tag.equals(TASK_GET_VIDEO) ? mGigsApi.getYtVideo() : mGigsApi.verifyWatchedYtVideo(params);
    }

    @Override
    public void onBackgroundTaskCompleted(String tag, Result result) {
        // Results that arrive while the activity is finishing are dropped, so no toast or
        // controller call follows finish().
        if (isFinishing()) {
            return;
        }
        if (!result.isSuccess()) {
            // A failure from either the fetch or the verify ends as a long toast, and the
            // controller is not told.
            Toast.makeText(this, result.getErrorMessage(), Toast.LENGTH_LONG).show();
        } else if (tag.equals(TASK_GET_VIDEO)) {
            mController.initializeYtVideoInfo((YoutubeGigsResponse) result.getResult());
        } else {
            mController.verifiedYtVideo((YoutubeGigsResponse) result.getResult());
        }
    }

    @Override
    public void videoReachEndpoint(String id, int timeStamp) {
        Bundle params = new Bundle();
        params.putString(GigsApi.YOUTUBE_GIGS_ID, id);
        params.putInt(GigsApi.YOUTUBE_TIMESTAMP, timeStamp);
        mWorker.executeTask(TASK_VERIFY_VIDEO, params, this);
    }

    @Override
    public void videoNotAvailable() {
        Toast.makeText(this, R.string.yt_no_video, Toast.LENGTH_LONG).show();
    }

    @Override
    public void forceStopVideo() {
        // When the controller asks to stop, the activity simply closes.
        finish();
    }
}
