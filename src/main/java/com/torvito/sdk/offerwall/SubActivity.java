/*
 * Hosts one offerwall page in its fragment placeholder, chosen by the "page_type" intent extra.
 * onCreate copies all extras into an arguments Bundle and maps the type to a position from 0 to 4.
 * It then commits the matching fragment, tagged with the type constant, and records an analytics
 * screen name. Any other type gets a WebviewFragment. The window is marked secure on Lollipop and
 * later, back presses go first to web view fragments, and the Up button finishes the activity.
 */
package com.torvito.sdk.offerwall;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.WindowManager;

import com.torvito.sdk.Offerwall;
import com.torvito.sdk.R;
import com.torvito.sdk.common.ExtendWebViewFragment;
import com.torvito.sdk.common.ImageViewerFragment;
import com.torvito.sdk.core.Analytics;

public class SubActivity extends AppCompatActivity {
    /**
     * Intent extra naming the page to show; its values are the constants below.
     */
    public static final String TYPE = "page_type";

    public static final String URL = "url";
    public static final String HISTORY_PAGE = "history_page";
    /**
     * FAQ_PAGE and OTHER_PAGE have no case of their own in onCreate, so they open in the default
     * WebviewFragment.
     */
    public static final String FAQ_PAGE = "faq_page";
    public static final String GIGS_CAT_PAGE = "gigs_category_page";
    public static final String GIGS_ITEM_PAGE = "gigs_item_page";
    public static final String OTHER_PAGE = "other_page";
    public static final String IMAGE_VIEWER = "image_viewer_page";
    public static final String HELP_PAGE = "help_page";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_offerwall);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // FLAG_SECURE keeps the window contents out of screenshots and non-secure displays; on
            // earlier versions the flag is not set.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        if (intent != null) {
            String type = intent.getStringExtra(TYPE);
            String params = intent.getStringExtra(Offerwall.PARAMS);
            Bundle args = new Bundle();
            // Every extra is copied, so keys such as the gig link or the help focus flags reach
            // the fragment through its arguments.
            if (intent.getExtras() != null) {
                args.putAll(intent.getExtras());
            }

            // -1 marks an unmatched type, which the second switch sends to the default branch.
            int pos = -1;
            switch (type) {
                case HISTORY_PAGE:
                    pos = 0;
                    break;
                case IMAGE_VIEWER:
                    pos = 1;
                    break;
                case GIGS_CAT_PAGE:
                    pos = 2;
                    break;
                case GIGS_ITEM_PAGE:
                    pos = 3;
                    break;
                case HELP_PAGE:
                    pos = 4;
                    break;
            }

            switch (pos) {
                case 0:
                    // History is the only page built from the params string rather than from the
                    // copied arguments.
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_placeholder, OfferwallFragmentHistory.newInstance(params), HISTORY_PAGE)
                            .commit();
                    Analytics.setScreenName("OfferwallHistoryPage");
                    break;
                case 1:
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_placeholder, ImageViewerFragment.newInstance(args), IMAGE_VIEWER)
                            .commit();
                    Analytics.setScreenName("OfferwallImageViewerPage");
                    break;
                case 2:
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_placeholder, OfferwallFragment.newInstance(args), GIGS_CAT_PAGE)
                            .commit();
                    Analytics.setScreenName("OfferwallTaskPage");
                    break;
                case 3:
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_placeholder, OfferwallFragmentGigsItem.newInstance(args), GIGS_ITEM_PAGE)
                            .commit();
                    Analytics.setScreenName("OfferwallTaskItemPage");
                    break;
                case 4:
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_placeholder, OfferwallFragmentHelp.newInstance(args), HELP_PAGE)
                            .commit();
                    Analytics.setScreenName("OfferwallHelpPage");
                    break;
                default:
                    // The fallback replaces the placeholder content with a generic WebviewFragment
                    // that receives the full arguments.
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_placeholder, WebviewFragment.newInstance(args), OTHER_PAGE)
                            .commit();
                    Analytics.setScreenName("DefaultPage");
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The page gets the first chance to handle back, as in OfferwallActivity.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
        // Non-web fragments, or a web fragment that returns false, fall through to the default
        // back handling of the activity.
        if (!(fragment instanceof ExtendWebViewFragment) || !((ExtendWebViewFragment) fragment).onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up closes this activity instead of navigating to a declared parent.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
