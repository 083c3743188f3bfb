/*
 * Tests the video-watching screen against queued backend replies, each naming a task id, a
 * timestamp, a video id and a minimum watch time in seconds. open() initialises App, creates the
 * activity, attaches a listener that records player states, and then finishes the lifecycle.
 * watchFirstVideo advances the main looper's fake clock to play the first video past its minimum
 * and returns the verification request. The tests pin the stop-button and skip-countdown timings,
 * the verification hash, moving to the next video, auto-skip being kept, and the toasts for no
 * video, server error and offline.
 */
package com.torvito.sdk;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayerView;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;
import com.torvito.sdk.core.App;
import com.torvito.sdk.offerwall.YoutubeActivity;
import com.torvito.sdk.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class YoutubeTest extends TestBackend {
    /**
     * Builds a successful reply: gid carries the task id as a string, ts is fixed at 1700 and
     * min_watch_time is in seconds.
     */
    private static String video(int tid, String id, int minWatchTime) {
        return "{\"success\":true,\"gid\":\"" + tid + "\",\"ts\":1700,\"video_info\":{\"id\":\"" + id + "\",\"min_watch_time\":" + minWatchTime + "}}";
    }

    /**
     * Player states in the order they are reported. A test that reopens the screen must clear it
     * first, because the list keeps every state across activities.
     */
    private final List<PlayerConstants.PlayerState> states = new ArrayList<>();

    private YoutubeActivity open() {
        // App.init is called with the application before the activity is created.
        App.init(RuntimeEnvironment.getApplication());
        ActivityController<YoutubeActivity> controller = Robolectric.buildActivity(YoutubeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), YoutubeActivity.class)).create();
        // Listens before the player is ready, as the first video may arrive while the activity starts.
        ((YouTubePlayerView) controller.get().findViewById(R.id.player)).addListener(new AbstractYouTubePlayerListener() {
            @Override
            public void onStateChange(PlayerConstants.PlayerState state) {
                states.add(state);
            }
        });
        // The remaining lifecycle steps are run by hand because the listener has to be added
        // between create and start.
        return controller.start().postCreate(null).resume().visible().topActivityResumed(true).get();
    }

    /**
     * Advances the main looper's fake clock by millis and runs the tasks that fall due, so video
     * time passes without real waiting.
     */
    private static void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Button skip(YoutubeActivity activity) {
        return (Button) activity.findViewById(R.id.skip_button);
    }

    /** Plays to the first video's minimum of 3 s; returns the verification request's form. */
    private HashMap<String, String> watchFirstVideo(YoutubeActivity activity) throws Exception {
        // Waiting for PAUSED means the first video has reached the player; the first request must
        // be the get_video call.
        waitFor(() -> states.contains(PlayerConstants.PlayerState.PAUSED));
        assertEquals("get_video", Utils.queryToHashMap(server.takeRequest().getBody().readUtf8()).get("op"));
        // Timeline from the pause: after 9 s the stop button still shows. After 11 s it is gone,
        // and skip reads "Skip in 2 s" and is disabled. After 13 s skip is enabled and the watched
        // request has been sent.
        play(9000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stop_button).getVisibility());
        play(2000);
        assertEquals(View.GONE, activity.findViewById(R.id.stop_button).getVisibility());
        assertEquals("Skip in 2 s", skip(activity).getText().toString());
        assertFalse(skip(activity).isEnabled());
        play(2000);
        waitFor(() -> skip(activity).isEnabled());
        return Utils.queryToHashMap(server.takeRequest().getBody().readUtf8());
    }

    @Test
    public void watchedVideoIsVerifiedAndNextPlaysAtItsEnd() throws Exception {
        // The first reply serves get_video, and the next two answer the later requests in order.
        server.enqueue(json(video(7, "v1", 3)));
        server.enqueue(json(video(8, "v2", 4)));
        server.enqueue(json(video(9, "v3", 4)));
        YoutubeActivity activity = open();
        HashMap<String, String> verify = watchFirstVideo(activity);
        assertEquals("watched", verify.get("op"));
        assertEquals("7", verify.get("tid"));
        // hsh is javaEncrypt of "tid,ts" taken from the first reply, here "7,1700".
        assertEquals(Utils.javaEncrypt("7,1700"), verify.get("hsh"));

        // After the first video runs out, 38 s bring the second video to "Skip in 3 s", which
        // matches its 4 s minimum. Three more seconds send a third request carrying tid 8, the
        // second reply's task id.
        play(27000);
        play(11000);
        assertEquals("Skip in 3 s", skip(activity).getText().toString());
        play(3000);
        waitFor(() -> server.getRequestCount() == 3);
        assertEquals("8", Utils.queryToHashMap(server.takeRequest().getBody().readUtf8()).get("tid"));
    }

    @Test
    public void skipAfterVerificationMovesToNextVideo() throws Exception {
        server.enqueue(json(video(7, "v1", 3)));
        server.enqueue(json(video(8, "v2", 4)));
        YoutubeActivity activity = open();
        watchFirstVideo(activity);
        // After verification the skip button reads yt_skip_video. Clicking it shows the progress
        // bar, and 11 s later the next video's countdown reads "Skip in 3 s".
        assertEquals(activity.getString(R.string.yt_skip_video), skip(activity).getText().toString());
        skip(activity).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
        play(11000);
        assertEquals("Skip in 3 s", skip(activity).getText().toString());
    }

    @Test
    public void autoSkipIsKeptAndMovesOnAtVerification() throws Exception {
        server.enqueue(json(video(7, "v1", 3)));
        server.enqueue(json(video(8, "v2", 4)));
        server.enqueue(json(video(9, "v1", 3)));
        YoutubeActivity activity = open();
        // Auto-skip is switched on before the first video plays.
        activity.<View>findViewById(R.id.yt_auto_skip).performClick();
        watchFirstVideo(activity);
        // Next video loads after the interval, without waiting for the end or a skip.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
        play(11000);
        assertEquals("Skip in 3 s", skip(activity).getText().toString());

        // Reopening proves the choice is kept: the third reply feeds the new activity's get_video,
        // and its yt_auto_skip must be checked.
        activity.finish();
        states.clear();
        YoutubeActivity again = open();
        waitFor(() -> states.contains(PlayerConstants.PlayerState.PAUSED));
        assertTrue(((android.widget.CompoundButton) again.findViewById(R.id.yt_auto_skip)).isChecked());
    }

    @Test
    public void stopNoVideoAndErrors() throws Exception {
        // Three failures, each on a fresh activity, each reported as a toast. success false gives
        // yt_no_video, and the stop button then finishes the screen. A 500 gives error_network. No
        // active network gives error_offline with no reply queued.
        server.enqueue(json("{\"success\":false}"));
        YoutubeActivity activity = open();
        waitFor(() -> activity.getString(R.string.yt_no_video).equals(ShadowToast.getTextOfLatestToast()));
        activity.findViewById(R.id.stop_button).performClick();
        assertTrue(activity.isFinishing());

        server.enqueue(new MockResponse().setResponseCode(500));
        YoutubeActivity failed = open();
        waitFor(() -> failed.getString(R.string.error_network).equals(ShadowToast.getTextOfLatestToast()));

        shadowOf((android.net.ConnectivityManager) failed.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        YoutubeActivity offline = open();
        waitFor(() -> offline.getString(R.string.error_offline).equals(ShadowToast.getTextOfLatestToast()));
    }
}
