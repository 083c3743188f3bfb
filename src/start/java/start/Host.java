/*
 * Runs inside Robolectric as a single JUnit test: reads the screen kind and its arguments from the
 * start.args property, builds that screen either through the SDK's offerwall entry points or as
 * MainActivity with extras, then lets the main looper and background threads run. Afterwards it
 * prints the class name, visible menu items, the visible view tree, any activity the screen
 * started and the cookies for backend.url, and saves a 480×800 PNG.
 */
package start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.torvito.sdk.Offerwall;
import com.torvito.sdk.offerwall.OfferwallActivity;
import com.torvito.sdk.offerwall.YoutubeActivity;

import mobile9.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host side of the start: does what a host app does, lets the screen work, then prints what
 * it shows and writes a screenshot to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Host {
    @Test
    public void run() throws Exception {
        // Arguments arrive joined by newlines; the user id is optional.
        String[] args = System.getProperty("start.args").split("\n");
        String user = args.length > 2 ? args[2] : "";
        Activity screen;
        switch (args[0]) {
            case "youtube":
            case "offerwall": {
                AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
                Offerwall.initApp(host, args[1], user);
                Offerwall.show();
                // Offerwall.show starts its screen from the host; Robolectric records that intent
                // instead of launching it, so the screen is built here from it.
                screen = Robolectric.buildActivity(OfferwallActivity.class,
                        shadowOf(host).getNextStartedActivity()).setup().get();
                if (args[0].equals("youtube")) {
                    // Lets the offerwall load before the next screen is built.
                    work(0);
                    // The YouTube screen, started by an explicit intent; prints it each 5 s of play.
                    screen = Robolectric.buildActivity(YoutubeActivity.class, new Intent(host, YoutubeActivity.class)).setup().get();
                    // Six rounds, printing after 5, 10, 15, 20, 25 and 30 seconds of simulated
                    // time.
                    for (int second = 0; second < 30; second += 5) {
                        work(5000);
                        System.out.println("== after " + (second + 5) + " s");
                        print(screen.getWindow().getDecorView());
                    }
                }
                break;
            }
            case "fragment": {
                AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
                Offerwall.initApp(host, args[1], user);
                host.setContentView(com.torvito.sdk.R.layout.activity_offerwall);
                // commitNow attaches the fragment at once, so it is in the view tree before work
                // and print run.
                host.getSupportFragmentManager().beginTransaction()
                        .replace(com.torvito.sdk.R.id.fragment_placeholder, Offerwall.getFragmentInstance()).commitNow();
                screen = host;
                break;
            }
            case "main": {
                // Extras as key=value; a topic_info or update_info that isn't JSON names a tag or a version.
                Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
                for (int i = 1; i < args.length; i++) {
                    // Splits at the first '=', so values may contain '='; an argument without '='
                    // makes substring throw.
                    String key = args[i].substring(0, args[i].indexOf('='));
                    String value = args[i].substring(key.length() + 1);
                    // For example topic_info=cats becomes a JSON object with tag cats, and
                    // update_info=2.1 becomes one with version 2.1 and a package URL built from
                    // it.
                    if (key.equals("topic_info") && !value.startsWith("{")) {
                        value = "{\"tag\":\"" + value + "\"}";
                    } else if (key.equals("update_info") && !value.startsWith("{")) {
                        value = "{\"url\":\"https://gallery.mobile9.example/updates/mobile9-" + value
                                + ".apk\",\"version\":\"" + value + "\"}";
                    }
                    intent.putExtra(key, value);
                }
                screen = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
                break;
            }
            default:
                throw new IllegalArgumentException("unknown screen " + args[0]);
        }
        // Runs after every branch so the final screen has loaded before it is read.
        work(0);
        System.out.println("== " + screen.getClass().getName());
        RoboMenu menu = new RoboMenu(screen);
        // Fills a detached menu as the activity would for its options panel, so items can be
        // listed without an action bar.
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                System.out.println("menu: " + menu.getItem(i).getTitle());
            }
        }
        View root = screen.getWindow().getDecorView();
        print(root);
        // Shows an activity the screen asked to start, if any; it is recorded, not launched.
        Intent started = shadowOf(screen).getNextStartedActivity();
        if (started != null) {
            System.out.println("started: " + started);
        }
        System.out.println("cookies: " + CookieManager.getInstance().getCookie(System.getProperty("backend.url")));
        shot(root, "target/start-" + args[0] + ".png");
    }

    /** Lets background requests finish and the main looper run, the clock moving by millis. */
    private static void work(long millis) throws InterruptedException {
        // 60 steps of 25 ms real sleep give background threads about 1.5 s; the clock moves
        // millis/60 per step with integer division, so work(5000) advances 83 ms each time, 4980
        // ms in all.
        for (int i = 0; i < 60; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis / 60));
        }
    }

    private static void print(View view) {
        // Invisible and gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // WebView is a ViewGroup, so it is matched first to print its loaded URL instead of its
        // children.
        if (view instanceof WebView) {
            System.out.println("web page: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof CompoundButton) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText() + (((CompoundButton) view).isChecked() ? " [on]" : " [off]"));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void shot(View root, String path) throws Exception {
        // Measures and lays out at a fixed 480×800 before drawing, so the picture has the same
        // size on every run.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + path);
    }
}
