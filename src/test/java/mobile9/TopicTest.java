/*
 * Tests the topic screen in MainActivity: for a tag it requests /api/topic/ with a family or
 * section id, then lays out buttons, headers, file cards and overflow items in a RecyclerView.
 * response() builds a reply whose family, files and messages vary per test, and shown() reduces
 * the adapter to item class names so the layout order can be compared as one string. Other tests
 * cover errors with retry, clicks that open new fragments, going back to cached items, and audio
 * playback after a pause and resume. Replies come from TestBackend's server in the order they are
 * queued.
 */
package mobile9;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.torvito.sdk.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.stream.Collectors;

import mobile9.activity.MainActivity;
import mobile9.adapter.TopicAdapter;
import okhttp3.mockwebserver.MockResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TopicTest extends TestBackend {
    /**
     * Three files, where only the first has an audio link; used both as topic files and as the
     * collection's files.
     */
    static final String FILES = "[{\"name\":\"F1\",\"link\":\"https://g.example/f1\",\"audio\":\"https://g.example/f1.mp3\"},"
            + "{\"name\":\"F2\",\"link\":\"https://g.example/f2\"},{\"name\":\"F3\",\"link\":\"https://g.example/f3\"}]";

    /**
     * Besides the topic, every reply has two suggestions (the second a manga with manga_id), one
     * three-file collection and one family link.
     */
    static String response(String family, String files, String messages) {
        return "{\"topic\":{\"name\":\"Love\",\"family\":\"" + family + "\",\"link\":\"https://g.example/t\",\"files\":" + files + "},"
                + "\"suggestions\":[{\"name\":\"Quotes\",\"family\":\"wallpapers\",\"links\":{\"popular\":\"https://g.example/q\"}},"
                + "{\"name\":\"Letters\",\"family\":\"manga\",\"manga_id\":\"12\",\"links\":{\"popular\":\"https://g.example/m\"}}],"
                + "\"collections\":[{\"name\":\"Valentine\",\"family\":\"ringtones\",\"link\":\"https://g.example/c\",\"files\":" + FILES + "}],"
                + "\"families\":[{\"name\":\"Love wallpapers\",\"family\":\"wallpapers\",\"link\":\"https://g.example/w\"}],"
                + "\"messages\":" + messages + "}";
    }

    /**
     * Kept so the last test can pause and resume the same activity.
     */
    private ActivityController<MainActivity> controller;

    /**
     * scope is the extra's name (family_id or section_id) and id its value, while topic_info
     * supplies the tag. The wait ends when the loading indicator is gone, which happens on success
     * and on error alike.
     */
    private MainActivity open(String scope, String id) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("topic_info", "{\"tag\":\"love\"}").putExtra(scope, id);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        waitFor(() -> activity.findViewById(R.id.loading_indicator).getVisibility() == View.GONE);
        return activity;
    }

    private static TopicAdapter adapter(MainActivity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.list);
        // Measures and lays out the list at 480 by 4000 px so view holders exist for
        // findViewHolderForAdapterPosition; with no layout there would be none.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return (TopicAdapter) list.getAdapter();
    }

    private static String shown(MainActivity activity) {
        return adapter(activity).items.stream().map(item -> item.getClass().getSimpleName()).collect(Collectors.joining(","));
    }

    private static View item(MainActivity activity, int position) {
        adapter(activity);
        return ((RecyclerView) activity.findViewById(R.id.list)).findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void showsTagItemsLaidOutByFamilyAndSection() throws Exception {
        server.enqueue(json(response("ringtones", FILES, "[]")));
        MainActivity activity = open("family_id", "ringtones");
        // The path carries the tag from topic_info and the scope extra as query parameters.
        assertEquals("/api/topic/?tag=love&family_id=ringtones", server.takeRequest().getPath());
        // Traced for ringtones by family: two suggestion buttons; a header with two of the three
        // topic files; a header with two collection files and a more card; a header and a family
        // button; then a spacer, 12 items in all.
        assertEquals("ButtonItem,ButtonItem,HeaderItem,FileCardItem,FileCardItem,HeaderItem,FileCardItem,FileCardItem,"
                + "OverflowMoreCard,HeaderItem,ButtonItem,Spacer", shown(activity));
        // Position 9 is the third header, which introduces the family links.
        assertEquals("love in other galleries", ((TextView) item(activity, 9)).getText().toString());
        assertEquals("love", activity.toolbar.getTitle().toString());
        assertEquals(View.GONE, activity.homeHeader.getVisibility());

        server.enqueue(json(response("ringtones", FILES, "[]")));
        // Scoped by section, ringtones puts a more card straight after two topic cards. Music
        // shows all three topic files. Wallpapers shows one scroll item instead of cards.
        assertTrue(shown(open("section_id", "ringtones")).startsWith("ButtonItem,ButtonItem,HeaderItem,FileCardItem,FileCardItem,OverflowMoreCard,HeaderItem"));
        server.enqueue(json(response("music", FILES, "[]")));
        assertTrue(shown(open("family_id", "music")).startsWith("ButtonItem,ButtonItem,HeaderItem,FileCardItem,FileCardItem,FileCardItem,HeaderItem"));
        server.enqueue(json(response("wallpapers", FILES, "[]")));
        assertTrue(shown(open("family_id", "wallpapers")).startsWith("ButtonItem,ButtonItem,HeaderItem,OverflowScrollItem,HeaderItem,FileCardItem"));

        // With no topic files, position 2 holds the reply's message, or the no_file string when
        // there are no messages.
        server.enqueue(json(response("ringtones", "[]", "[\"Coming soon\"]")));
        MainActivity blank = open("family_id", "ringtones");
        assertEquals("Coming soon", ((TextView) item(blank, 2)).getText().toString());
        server.enqueue(json(response("ringtones", "[]", "[]")));
        MainActivity noFile = open("family_id", "ringtones");
        assertEquals(noFile.getString(R.string.no_file), ((TextView) item(noFile, 2)).getText().toString());
    }

    @Test
    public void errorsShowMessageAndRetryLoads() throws Exception {
        // The 500 shows error_network, and retry loads the queued OK reply into the full 12 items.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(json(response("ringtones", FILES, "[]")));
        MainActivity activity = open("family_id", "ringtones");
        assertEquals(activity.getString(R.string.error_network), ((TextView) activity.findViewById(R.id.error_label)).getText().toString());
        activity.findViewById(R.id.retry).performClick();
        waitFor(() -> activity.findViewById(R.id.list).getVisibility() == View.VISIBLE);
        assertEquals(12, adapter(activity).getItemCount());

        // A reply holding only messages shows its message as the error and hides retry.
        server.enqueue(json("{\"messages\":[\"Tag removed\"]}"));
        MainActivity custom = open("family_id", "ringtones");
        assertEquals("Tag removed", ((TextView) custom.findViewById(R.id.error_label)).getText().toString());
        assertEquals(View.GONE, custom.findViewById(R.id.retry).getVisibility());
    }

    @Test
    public void clicksReachMainActivityAndRecreatedViewUsesCache() throws Exception {
        server.enqueue(json(response("ringtones", FILES, "[]")));
        MainActivity activity = open("family_id", "ringtones");
        // Arguments expected in each opened fragment: suggestions keep their own name and family.
        // The topic header uses the tag with the topic link. The collection header uses the
        // collection name. The family button keeps the tag with the family's link.
        String[] expected = {"{\"tag\":\"Quotes\",\"link\":\"https://g.example/q\"}|wallpapers",
                "{\"tag\":\"Letters\",\"link\":\"https://g.example/m\"}|manga",
                "{\"tag\":\"love\",\"link\":\"https://g.example/t\"}|ringtones",
                "{\"tag\":\"Valentine\",\"link\":\"https://g.example/c\"}|ringtones",
                "{\"tag\":\"love\",\"link\":\"https://g.example/w\"}|wallpapers"};
        // 0 and 1 are the suggestions, 2 and 5 the topic and collection headers, and 10 the family
        // button.
        int[] positions = {0, 1, 2, 5, 10};
        for (int i = 0; i < positions.length; i++) {
            // Two replies are queued each round so any request from the opened fragment or the
            // screen returned to is answered.
            server.enqueue(json(response("ringtones", FILES, "[]")));
            server.enqueue(json(response("ringtones", FILES, "[]")));
            item(activity, positions[i]).performClick();
            activity.getSupportFragmentManager().executePendingTransactions();
            Bundle args = activity.getSupportFragmentManager().findFragmentById(R.id.container).getArguments();
            assertEquals(expected[i], args.getString("topic_info") + "|" + args.getString("family_id"));
            waitFor(() -> activity.findViewById(R.id.loading_indicator).getVisibility() == View.GONE);
            // Counted after the new fragment finishes loading, so any further request would come
            // from popping back.
            int requests = server.getRequestCount();
            activity.getSupportFragmentManager().popBackStackImmediate();
            waitFor(() -> activity.findViewById(R.id.list).getVisibility() == View.VISIBLE);
            if (i == 0) {
                // The topic screen's view, made again, shows its cached items without a request.
                assertEquals(requests, server.getRequestCount());
                assertEquals(12, adapter(activity).getItemCount());
            }
        }

        // Paused and resumed without a stop, as under a dialog: playback still shows.
        controller.pause().resume();
        // Clicking a file card starts an activity whose data is the file's link.
        item(activity, 3).performClick();
        assertEquals("https://g.example/f1", shadowOf(activity).getNextStartedActivity().getDataString());
        // Registers the mp3 with ShadowMediaPlayer (1000 ms duration, no preparation delay) so
        // playback can start; the play button then reads stop.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://g.example/f1.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        item(activity, 3).findViewById(R.id.play).performClick();
        assertEquals(activity.getString(R.string.stop), ((TextView) item(activity, 3).findViewById(R.id.play)).getText().toString());
    }
}
