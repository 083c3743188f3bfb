/*
 * Robolectric tests of MainActivity's update flow against the mock server and waitFor helper
 * inherited from TestBackend. Each test opens the activity with update_info JSON, which makes it
 * download the APK from the server. The tests then check the progress text, the install and retry
 * buttons, and the installer intent. Within one test, the server's response queue and the
 * downloaded file persist across activity openings.
 */
package mobile9;

import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import com.torvito.sdk.TestBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import mobile9.activity.MainActivity;
import okio.Buffer;
import okhttp3.mockwebserver.MockResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends TestBackend {
    private static final String UPDATE = "{\"url\":\"https://gallery.mobile9.example/updates/mobile9-2.0.apk\",\"version\":\"2.0\"}";

    // FileProvider keeps each authority's roots statically; Robolectric gives each test new files.
    @Before
    public void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private static MockResponse apk() {
        // 64 KiB of zeros sent 16 KiB per 100 ms, so 65536 / 16384 = 4 chunks over about 400 ms.
        // This leaves time for a percentage message to appear before completion.
        return new MockResponse().setBody(new Buffer().write(new byte[64 * 1024])).throttleBody(16 * 1024, 100, TimeUnit.MILLISECONDS);
    }

    private static ActivityController<MainActivity> open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("update_info", UPDATE);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static String message(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.message)).getText().toString();
    }

    private static void assertInstallerStarted(MainActivity activity) {
        // getNextStartedActivity removes the intent it returns, so each call checks a newly
        // started activity. It returns null when none was started.
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
        assertEquals("content://mobile9.app.fileprovider/updates/mobile9-2.0.apk", installer.getDataString());
    }

    @Test
    public void downloadsShowsProgressThenInstalls() throws Exception {
        server.enqueue(apk());
        // Paused and resumed without a stop, as under a dialog: progress still arrives.
        MainActivity activity = open().pause().resume().get();
        // Waiting for a percentage first proves that progress was shown before the ready message
        // replaced it.
        waitFor(() -> message(activity).endsWith("%"));
        waitFor(() -> activity.findViewById(R.id.install).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.new_version_ready), message(activity));
        assertEquals("/updates/mobile9-2.0.apk", server.takeRequest().getPath());
        assertInstallerStarted(activity);

        // Opened again: already downloaded, so install is offered at once and no request is sent.
        MainActivity again = open().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.install).getVisibility());
        again.findViewById(R.id.install).performClick();
        assertInstallerStarted(again);
        // The count stays at 1 because the second opening reused the downloaded file.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void failedDownloadOffersRetry() throws Exception {
        // Responses are served in order: the 404 fails the first download, and the retry click
        // consumes the APK response.
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(apk());
        MainActivity activity = open().get();
        waitFor(() -> activity.findViewById(R.id.retry).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.install).getVisibility());
        activity.findViewById(R.id.retry).performClick();
        waitFor(() -> activity.findViewById(R.id.install).getVisibility() == View.VISIBLE);
        assertTrue(shadowOf(activity).getNextStartedActivity() != null);
    }
}
