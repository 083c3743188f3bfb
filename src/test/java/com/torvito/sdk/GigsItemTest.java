/*
 * Checks the gig item page that the offerwall opens: openGig drives the offerwall to its category
 * page and clicks a gig through the page's JavaScript bridge, finishLoading plays a page load and
 * its gigs_result script answer, and each test then asserts what the item page, the offerwall and
 * the history page do. The offerwall controller is kept in a field so tests can pause and resume
 * it after the item page acts.
 */
package com.torvito.sdk;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.widget.TextView;

import com.torvito.sdk.offerwall.OfferwallActivity;
import com.torvito.sdk.offerwall.SubActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

import static com.torvito.sdk.WebPagesTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GigsItemTest extends TestBackend {
    private ActivityController<OfferwallActivity> offerwall;

    /**
     * Calls the first public method of that name on the object registered as the gigs JavaScript
     * interface; overloads aren't told apart, and setAccessible allows the call even when the
     * interface class isn't public.
     */
    private static Object bridge(WebView web, String method, Object... args) throws Exception {
        Object gigs = shadowOf(web).getJavascriptInterface("gigs");
        for (Method m : gigs.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return m.invoke(gigs, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** The offerwall's category page, then a click on a gig in it: the item page on its link. */
    private SubActivity openGig() throws Exception {
        server.enqueue(json(OfferwallTest.OK));
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Offerwall.initApp(host, "key-1", "user-1");
        Offerwall.show();
        offerwall = Robolectric.buildActivity(OfferwallActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        // Waits until the offerwall's WebView has a URL, meaning its first page has started
        // loading.
        waitFor(() -> web(offerwall.get()).getUrl() != null);
        // Plays the page clicking a gig: the offerwall is expected to start SubActivity as an item
        // page on the gig's link.
        bridge(web(offerwall.get()), "performClick", "https://x.example/gig/9", 1);
        Intent intent = shadowOf(offerwall.get()).getNextStartedActivity();
        assertEquals(SubActivity.GIGS_ITEM_PAGE, intent.getStringExtra(SubActivity.TYPE));
        SubActivity item = Robolectric.buildActivity(SubActivity.class, intent).setup().get();
        waitFor(() -> web(item).getUrl() != null);
        return item;
    }

    private static void finishLoading(SubActivity item, String gigsResult) {
        WebView web = web(item);
        // Calls the page client's onPageFinished directly, which must evaluate a script reading
        // gigs_result; that script's callback then receives the given JSON text as its value.
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("gigs_result"));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(gigsResult);
    }

    @Test
    public void clickOnGigOpensItsPage() throws Exception {
        assertEquals("https://x.example/gig/9", web(openGig()).getUrl());
    }

    @Test
    public void submittedGigClosesPageAndOfferwallDrawsIt() throws Exception {
        SubActivity item = openGig();
        // Neither a null result nor a submitted_id of 0 closes the page.
        finishLoading(item, "null");
        finishLoading(item, "{\"submitted_id\":0}");
        assertFalse(item.isFinishing());

        finishLoading(item, "{\"task_id\":3,\"submitted_id\":42}");
        assertTrue(item.isFinishing());
        // Runs what the closing page posted before the offerwall resumes and draws the submitted
        // id.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        offerwall.pause().resume();
        waitFor(() -> "javascript:setDraw(\"42\")".equals(shadowOf(web(offerwall.get())).getLastLoadedUrl()));
    }

    @Test
    public void actionsRefreshOfferwallAndHistory() throws Exception {
        SubActivity item = openGig();
        SubActivity history = WebPagesTest.page(SubActivity.HISTORY_PAGE, null, null);
        // History entries give each WebView a known current URL, so a reload can be checked by
        // that URL.
        shadowOf(web(history)).pushEntryToHistory("https://x.example/history/2");
        shadowOf(web(offerwall.get())).pushEntryToHistory("https://x.example/category/2");
        shadowOf(web(item)).pushEntryToHistory("https://x.example/gig/9/step");

        // The actions are comma separated; both history and offerwall are expected to reload.
        bridge(web(item), "onActionComplete", "open,submitted");
        waitFor(() -> "https://x.example/history/2".equals(shadowOf(web(history)).getLastLoadedUrl()));
        offerwall.pause().resume();
        assertEquals("https://x.example/category/2", shadowOf(web(offerwall.get())).getLastLoadedUrl());
        assertTrue(((SwipeRefreshLayout) offerwall.get().findViewById(R.id.swipeContainer)).isRefreshing());
        // After an action completed, back closes the item page rather than going back.
        item.onBackPressed();
        assertTrue(item.isFinishing());
    }

    @Test
    public void popUpShowsDialog() throws Exception {
        SubActivity item = openGig();
        WebView web = web(item);
        // The page calls the bridge on the WebView's own thread.
        Thread thread = new Thread(() -> {
            try {
                bridge(web, "popUp", "Task accepted");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        thread.start();
        thread.join();
        // The dialog is posted to the main thread, so it only shows after the looper runs.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Task accepted", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
