/*
 * Robolectric tests that drive the offerwall from a host activity, through the backend notice
 * request, to either the category web page or an error view. Each test queues canned replies on
 * the MockWebServer from TestBackend, starts a host, calls Offerwall.initApp and then
 * Offerwall.show, and builds the activity the host asked to start. initApp has to come before show
 * so the key and user are set when the notice is sent. Helpers read back the visible error text or
 * the web view's last loaded URL, and waitFor polls them while the main looper is idled, because
 * the notice reply arrives off the main thread.
 */
package com.torvito.sdk;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.torvito.sdk.backend.GigsApi;
import com.torvito.sdk.backend.NoticeApi;
import com.torvito.sdk.core.Http;
import com.torvito.sdk.offerwall.OfferwallActivity;
import com.torvito.sdk.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.util.HashMap;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfferwallTest extends TestBackend {
    /**
     * Notice reply that lets the offerwall open: a successful credential, gigs enabled and not
     * police. Other tests derive each failing case by replacing a single flag in this string, and
     * WebPagesTest reuses it.
     */
    static final String OK = "{\"credential\":{\"app_key\":\"key-1\",\"success\":true,\"msg\":\"\"},"
            + "\"enable\":{\"enable_gigs\":true},\"is_police\":false}";

    private AppCompatActivity host;

    /**
     * Builds a fresh host, starts the offerwall through the SDK's public calls, then builds
     * OfferwallActivity from the intent the host recorded, since Robolectric does not launch
     * started activities itself. params may be null, as in most tests.
     */
    private OfferwallActivity open(String user, HashMap<String, String> params) {
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Offerwall.initApp(host, "key-1", user, params);
        Offerwall.show();
        return Robolectric.buildActivity(OfferwallActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    /**
     * Returns the error label text only while the error container is visible, else null, so it
     * also serves as the "an error has appeared" condition for waitFor.
     */
    private static String errorShown(android.app.Activity activity) {
        View error = activity.findViewById(R.id.error);
        return error.getVisibility() == View.VISIBLE ? ((TextView) activity.findViewById(R.id.error_label)).getText().toString() : null;
    }

    /**
     * Null until the web view has loaded any URL, which makes it usable as a wait condition.
     */
    private static String pageLoaded(android.app.Activity activity) {
        return shadowOf(WebPagesTest.web(activity)).getLastLoadedUrl();
    }

    @Test
    public void showSendsNoticeAndLoadsCategoryPage() throws Exception {
        // The Set-Cookie header lets the test check later that the backend's session cookie
        // reaches the WebView.
        server.enqueue(json(OK).addHeader("Set-Cookie", "sid=abc; Path=/"));
        HashMap<String, String> params = new HashMap<>();
        params.put(Offerwall.SUB_ID, "campaign 1");
        OfferwallActivity activity = open("user-1", params);
        waitFor(() -> pageLoaded(activity) != null);

        // Only one reply is queued before the activity opens, so the first recorded request is the
        // notice.
        RecordedRequest request = server.takeRequest();
        // Any "?" is dropped before comparing, so the check holds whether or not an empty query
        // string is appended.
        assertEquals("/sdk_notice/", request.getPath().replace("?", ""));
        assertEquals("key-1", request.getHeader("App-Key"));
        // Parameters travel form-encoded in the body, while the key travels only in the App-Key
        // header and must not also appear as a form field.
        HashMap<String, String> form = Utils.queryToHashMap(request.getBody().readUtf8());
        assertEquals("user-1", form.get("sub_pubid"));
        assertEquals("mobile9.app", form.get("app"));
        assertEquals("1.1.1", form.get("v"));
        assertEquals("json", form.get("view"));
        // The SUB_ID entry given to initApp reaches the backend as "sb", with its space intact
        // after encoding.
        assertEquals("campaign 1", form.get("sb"));
        assertEquals("1.0", form.get("ver"));
        assertNull(form.get("app_key"));

        assertNotNull(NoticeApi.getNoticeResponse(activity));
        assertEquals(GigsApi.getCategoryUrl(), pageLoaded(activity));
        // Robolectric does not build the options menu, so it is created by hand; both history and
        // help must be visible after a successful notice.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertTrue(menu.findItem(R.id.menu_history).isVisible());
        assertTrue(menu.findItem(R.id.menu_help).isVisible());
        // The backend's cookie reaches the WebView's cookie store.
        assertEquals("sid=abc", CookieManager.getInstance().getCookie("http://127.0.0.1:" + server.getPort() + "/"));
        // This reply serves the direct request below: with disableCookie it sends no Cookie header
        // even though sid is now stored.
        server.enqueue(json("{}"));
        Http.request(activity).url(GigsApi.getCategoryUrl()).disableCookie().send();
        assertNull(server.takeRequest().getHeader("Cookie"));

        // Back with one page to go back to goes back and keeps the offerwall open.
        shadowOf(WebPagesTest.web(activity)).pushEntryToHistory("https://x.example/1");
        shadowOf(WebPagesTest.web(activity)).pushEntryToHistory("https://x.example/2");
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void unknownKeyShowsBackendMessage() throws Exception {
        // A failed credential shows the backend's msg text as is, and no notice response is
        // stored.
        server.enqueue(json("{\"credential\":{\"success\":false,\"msg\":\"Bad key\"},\"enable\":{\"enable_gigs\":false}}"));
        OfferwallActivity activity = open("user-1", null);
        waitFor(() -> errorShown(activity) != null);
        assertEquals("Bad key", errorShown(activity));
        assertNull(NoticeApi.getNoticeResponse(activity));
    }

    @Test
    public void networkErrorShowsRetryThatSendsNoticeAgain() throws Exception {
        // The 500 fails the first attempt and the OK reply serves the retry.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("Server error"));
        server.enqueue(json(OK));
        OfferwallActivity activity = open("user-1", null);
        waitFor(() -> errorShown(activity) != null);
        assertEquals(activity.getString(R.string.error_network), errorShown(activity));
        View retry = activity.findViewById(R.id.retry);
        assertEquals(View.VISIBLE, retry.getVisibility());

        retry.performClick();
        waitFor(() -> pageLoaded(activity) != null);
        // Two requests prove the retry sent the notice again instead of reusing the failed result.
        assertEquals(2, server.getRequestCount());
        // Discards the failed request; MockWebServer numbers requests per connection from zero, so
        // the retry's 1 means it was the second on the same connection.
        server.takeRequest();
        // The failed response was closed, so its connection was reused.
        assertEquals(1, server.takeRequest().getSequenceNumber());
        assertNull(errorShown(activity));
    }

    @Test
    public void emptyUserIdHidesRetryWithoutRequest() throws Exception {
        // An empty user id fails before any network call: error_empty shows, retry is hidden and
        // the server sees no request.
        OfferwallActivity activity = open("", null);
        waitFor(() -> activity.findViewById(R.id.error).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.error_empty), errorShown(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.retry).getVisibility());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void noOfferWhenGigsDisabledPoliceOrProxy() throws Exception {
        // Each case gets its own reply and its own offerwall, and all three must end at
        // error_no_offer instead of the category page.
        server.enqueue(json(OK.replace("\"enable_gigs\":true", "\"enable_gigs\":false")));
        OfferwallActivity disabled = open("user-1", null);
        waitFor(() -> errorShown(disabled) != null);
        assertEquals(disabled.getString(R.string.error_no_offer), errorShown(disabled));

        server.enqueue(json(OK.replace("\"is_police\":false", "\"is_police\":true")));
        OfferwallActivity police = open("user-1", null);
        waitFor(() -> errorShown(police) != null);
        assertEquals(police.getString(R.string.error_no_offer), errorShown(police));

        // With an otherwise OK reply, these JVM proxy properties alone must lead to error_no_offer
        // and a hidden web view.
        System.setProperty("http.proxyHost", "10.0.0.1");
        System.setProperty("http.proxyPort", "8080");
        try {
            server.enqueue(json(OK));
            OfferwallActivity proxy = open("user-1", null);
            waitFor(() -> errorShown(proxy) != null);
            assertEquals(proxy.getString(R.string.error_no_offer), errorShown(proxy));
            assertEquals(View.GONE, proxy.findViewById(R.id.web).getVisibility());
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void fragmentInstanceRunsTheSameFlowInHostActivity() throws Exception {
        // The fragment from getFragmentInstance must send the notice with the key and load the
        // category page inside a plain activity, without OfferwallActivity. The three-argument
        // initApp is used here, with no extra parameters.
        server.enqueue(json(OK));
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Offerwall.initApp(activity, "key-1", "user-1");
        // The offerwall layout supplies fragment_placeholder and the web and error views the
        // helpers look up by id.
        activity.setContentView(R.layout.activity_offerwall);
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_placeholder, Offerwall.getFragmentInstance()).commitNow();
        waitFor(() -> pageLoaded(activity) != null);
        assertEquals(GigsApi.getCategoryUrl(), pageLoaded(activity));
        assertEquals("key-1", server.takeRequest().getHeader("App-Key"));
    }

    @Test
    public void queryRoundTripsThroughUrlEncoding() {
        // A key with a space, a value containing & and =, and an empty value must all come back
        // unchanged from hashMapToQuery followed by queryToHashMap.
        HashMap<String, String> map = new HashMap<>();
        map.put("a b", "x&y=z");
        map.put("empty", "");
        assertEquals(map, Utils.queryToHashMap(Utils.hashMapToQuery(map)));
    }
}
