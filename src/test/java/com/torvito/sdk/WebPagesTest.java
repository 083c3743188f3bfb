/*
 * Tests the SubActivity page types (history, help, category, image viewer, other) and the
 * offerwall's menu, checking which URL each web view loads and how refresh, load errors, offline
 * retry and back navigation behave. page() builds a SubActivity from a type plus one optional
 * extra, then waits until its web view has a URL or its error view shows. web() finds the web view
 * by id, and OfferwallTest uses it too. Each test that opens the offerwall queues its notice reply
 * on the server from TestBackend first.
 */
package com.torvito.sdk;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.torvito.sdk.backend.GigsApi;
import com.torvito.sdk.offerwall.OfferwallActivity;
import com.torvito.sdk.offerwall.OfferwallFragmentHelp;
import com.torvito.sdk.offerwall.SubActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest extends TestBackend {
    /**
     * extra may be null for pages that take no argument. Boolean values go through the boolean
     * putExtra overload and any other value is cast to String, so only String or Boolean values
     * work.
     */
    static SubActivity page(String type, String extra, Object value) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubActivity.class).putExtra(SubActivity.TYPE, type);
        if (value instanceof Boolean) {
            intent.putExtra(extra, (Boolean) value);
        } else if (extra != null) {
            intent.putExtra(extra, (String) value);
        }
        SubActivity activity = Robolectric.buildActivity(SubActivity.class, intent).setup().get();
        // Either outcome ends the wait, which lets the offline test use this helper even though no
        // URL loads.
        waitFor(() -> web(activity).getUrl() != null || activity.findViewById(R.id.error).getVisibility() == View.VISIBLE);
        return activity;
    }

    static WebView web(android.app.Activity activity) {
        return (WebView) activity.findViewById(R.id.web);
    }

    @Test
    public void historyMenuOpensHistoryPageThatReloadsOnBroadcast() throws Exception {
        // Opens the offerwall the same way OfferwallTest does; the history menu item must then
        // start a SubActivity whose type is HISTORY_PAGE.
        server.enqueue(json(OfferwallTest.OK));
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Offerwall.initApp(host, "key-1", "user-1");
        Offerwall.show();
        OfferwallActivity offerwall = Robolectric.buildActivity(OfferwallActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        waitFor(() -> web(offerwall).getUrl() != null);
        shadowOf(offerwall).clickMenuItem(R.id.menu_history);
        Intent next = shadowOf(offerwall).getNextStartedActivity();
        assertEquals(SubActivity.HISTORY_PAGE, next.getStringExtra(SubActivity.TYPE));

        // Robolectric does not start the recorded intent, so the page is built here from the type
        // it carried.
        SubActivity history = page(next.getStringExtra(SubActivity.TYPE), null, null);
        assertEquals(GigsApi.getHistoryUrl(), web(history).getUrl());
        // With a later entry pushed, the refresh broadcast must reload that current entry, not the
        // history URL it opened with, so the wait looks for "page=2".
        shadowOf(web(history)).pushEntryToHistory("https://app.rewards.example/tasks/?ty=3&page=2");
        LocalBroadcastManager.getInstance(history).sendBroadcast(new Intent("offerwall_gigs_history_refresh"));
        waitFor(() -> shadowOf(web(history)).getLastLoadedUrl().endsWith("page=2"));

        // Home closes the offerwall and opens no page.
        shadowOf(offerwall).clickMenuItem(android.R.id.home);
        assertTrue(offerwall.isFinishing());
        assertNull(shadowOf(offerwall).getNextStartedActivity());
    }

    @Test
    public void helpOpensFaqAtItsAnchor() throws Exception {
        // Help without an extra loads the FAQ URL. With the referral focus flag set to true, it
        // loads the same URL plus the #referral anchor, and the action bar title is the help
        // string.
        assertEquals("https://www.offerwall-host.example/app/profile/?ty=faq", web(page(SubActivity.HELP_PAGE, null, null)).getUrl());
        SubActivity referral = page(SubActivity.HELP_PAGE, OfferwallFragmentHelp.ARG_FOCUS_REFERRAL, true);
        assertEquals("https://www.offerwall-host.example/app/profile/?ty=faq#referral", web(referral).getUrl());
        assertEquals(referral.getString(R.string.help), referral.getSupportActionBar().getTitle());
    }

    @Test
    public void categoryImageAndOtherPagesLoadTheirLinks() throws Exception {
        // Category pages read their link from the "gigs_cat_link" extra, while the image viewer
        // and other pages read URL. The image viewer also turns on built-in zoom controls.
        assertEquals("https://x.example/cat/5", web(page(SubActivity.GIGS_CAT_PAGE, "gigs_cat_link", "https://x.example/cat/5")).getUrl());
        SubActivity image = page(SubActivity.IMAGE_VIEWER, SubActivity.URL, "https://x.example/a.png");
        assertEquals("https://x.example/a.png", web(image).getUrl());
        assertTrue(web(image).getSettings().getBuiltInZoomControls());
        assertEquals("https://x.example/terms", web(page(SubActivity.OTHER_PAGE, SubActivity.URL, "https://x.example/terms")).getUrl());
    }

    @Test
    public void pullToRefreshReloadsAndFailedPageOffersRetry() throws Exception {
        SubActivity activity = page(SubActivity.OTHER_PAGE, SubActivity.URL, "https://x.example/a");
        WebView web = web(activity);
        // The fragment in fragment_placeholder must implement
        // SwipeRefreshLayout.OnRefreshListener. Calling onRefresh directly must reload the current
        // entry b, not the starting URL.
        shadowOf(web).pushEntryToHistory("https://x.example/b");
        ((SwipeRefreshLayout.OnRefreshListener) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder)).onRefresh();
        assertEquals("https://x.example/b", shadowOf(web).getLastLoadedUrl());

        // The error callback is fired by hand, and its description string must become the error
        // label text unchanged.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", "https://x.example/b");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error).getVisibility());
        assertEquals("net::ERR_NAME_NOT_RESOLVED", ((TextView) activity.findViewById(R.id.error_label)).getText().toString());
        // Loading about:blank and then pushing b again leaves b as the current entry, so retry
        // must reload b, and afterwards the error view is gone.
        web.loadUrl("about:blank");
        shadowOf(web).pushEntryToHistory("https://x.example/b");
        activity.findViewById(R.id.retry).performClick();
        assertEquals("https://x.example/b", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.error).getVisibility());
    }

    @Test
    public void offlinePageShowsErrorAndRetryLoadsOnceOnline() throws Exception {
        // The active network is saved before it is cleared so it can be restored for the retry.
        // With no active network, the page shows error_offline instead of loading.
        android.net.ConnectivityManager manager = (android.net.ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = manager.getActiveNetworkInfo();
        ShadowConnectivityManager connectivity = shadowOf(manager);
        connectivity.setActiveNetworkInfo(null);
        SubActivity activity = page(SubActivity.OTHER_PAGE, SubActivity.URL, "https://x.example/a");
        assertEquals(activity.getString(R.string.error_offline), ((TextView) activity.findViewById(R.id.error_label)).getText().toString());

        connectivity.setActiveNetworkInfo(online);
        // Once the network is back, retry must load the original URL; the load may come through
        // posted work, hence the wait.
        activity.findViewById(R.id.retry).performClick();
        waitFor(() -> "https://x.example/a".equals(web(activity).getUrl()));
    }

    @Test
    public void backGoesBackInWebHistoryBeforeClosing() throws Exception {
        SubActivity activity = page(SubActivity.OTHER_PAGE, SubActivity.URL, "https://x.example/a");
        // With two entries, a then b, the first back returns to a and keeps the page open. The
        // second back has no earlier entry, so it finishes the activity.
        shadowOf(web(activity)).pushEntryToHistory("https://x.example/a");
        shadowOf(web(activity)).pushEntryToHistory("https://x.example/b");
        activity.onBackPressed();
        assertEquals("https://x.example/a", web(activity).getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
