/*
 * Shows one gig page in a WebView, using the URL and title taken from the fragment arguments.
 * After each page load, the web view client asks evalJS for "gigs_result". If that value parses to
 * a response with a positive submitted_id, the id is broadcast locally and the activity finishes.
 * Page scripts can also call the "gigs" bridge to show a dialog or to report finished actions.
 * Reported actions send refresh broadcasts and stop back presses from stepping through WebView
 * history, which the hosting activity otherwise walks through onBackPressed first.
 */
package com.torvito.sdk.offerwall;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.torvito.sdk.R;
import com.torvito.sdk.backend.model.GigsCreatedResponse;
import com.torvito.sdk.common.ExtendWebViewFragment;
import com.torvito.sdk.core.App;
import com.torvito.sdk.core.BackgroundWorker;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OfferwallFragmentGigsItem extends ExtendWebViewFragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, BackgroundWorker.Callbacks {
    private static final String TASK_INIT = "gigs_webview_fragment.init";
    private WebView mWebView;
    private Map<String, String> mExtraHeaders = new HashMap<>();
    private View mView;
    private String mGigsUrl;
    private String mGigsTitle;
    /**
     * Set by onActionComplete and never cleared, so once the page has reported an action, back
     * leaves the page instead of going to earlier WebView entries.
     */
    private boolean mNoBackHistory;

    /**
     * Read in onCreate; SubActivity copies every intent extra into the arguments, so callers put
     * these keys on the launching intent.
     */
    public static final String GIGS_LINK = "gigs_link";
    public static final String GIGS_TITLE = "gigs_title";

    private class GigsCustomWebViewClient extends CustomWebViewClient {

        GigsCustomWebViewClient(View view, String url, String taskName) {
            super(view, url, taskName);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // A null or empty result does nothing, so pages that never set the value simply stay
            // open.
            evalJS("gigs_result", new EvalCallback() {
                @Override
                public void onComplete(String result) {
                    if (result != null && !result.isEmpty()) {
                        try {
                            // Gson maps the JSON text onto GigsCreatedResponse; an
                            // IllegalStateException during parsing or handling closes the activity
                            // rather than leaving the page open.
                            GigsCreatedResponse response = App.gson().fromJson(result, GigsCreatedResponse.class);

                            // Only a positive id counts as a submission: for {"submitted_id": 12}
                            // the id 12 is broadcast and the screen closes, while 0 leaves it
                            // open; the activity checks skip work once the screen is gone.
                            if (response.submitted_id > 0 && getActivity() != null && !getActivity().isFinishing()) {
                                Intent intent = new Intent(OfferwallFragment.CALLBACK_RECEIVER);
                                intent.putExtra(OfferwallFragment.SUBMITTED_TASK_ID, response.submitted_id);
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                                // The broadcast is sent before finish, while the activity is still
                                // valid as the context for LocalBroadcastManager.
                                getActivity().finish();
                            }

                        } catch (IllegalStateException e) {
                            if (getActivity() != null)
                                getActivity().finish();
                        }
                    }
                }
            });
        }
    }

    /**
     * A null Bundle becomes an empty one, so onCreate always finds arguments and the URL and title
     * just stay null.
     */
    protected static OfferwallFragmentGigsItem newInstance(Bundle args) {
        if (args == null) {
            args = new Bundle();
        }

        OfferwallFragmentGigsItem offerwallFragment = new OfferwallFragmentGigsItem();
        offerwallFragment.setArguments(args);
        return offerwallFragment;
    }

    /**
     * Android recreates fragments through this public no-argument constructor, so state must come
     * through the arguments Bundle.
     */
    public OfferwallFragmentGigsItem() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            mGigsUrl = bundle.getString(GIGS_LINK);
            mGigsTitle = bundle.getString(GIGS_TITLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_offerwall_webview, container, false);

        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        if (appCompatActivity != null) {
            ActionBar ab = appCompatActivity.getSupportActionBar();
            if (ab != null){
                // A missing or empty title hides the title text instead of showing an empty bar
                // title.
                if (mGigsTitle == null || mGigsTitle.isEmpty()) {
                    ab.setDisplayShowTitleEnabled(false);
                } else {
                    ab.setTitle(mGigsTitle);
                }

                ab.setDisplayHomeAsUpEnabled(true);
                ab.setDisplayShowHomeEnabled(true);
            }
        }

        // Only the reference is stored here; the clients and settings are attached in
        // onViewCreated, which runs after this returns.
        mWebView = mView.findViewById(R.id.web);
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The base client receives the root view, the gig URL and TASK_INIT; this subclass adds
        // only the "gigs_result" check after each load.
        mWebView.setWebViewClient(new GigsCustomWebViewClient(mView, mGigsUrl, TASK_INIT));

        mWebView.setWebChromeClient(new CustomWebChromeClient());

        // Pages reach this bridge as the JavaScript object "gigs"; only its @JavascriptInterface
        // methods are callable.
        mWebView.addJavascriptInterface(new GigsJavascriptInterface(), "gigs");

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        // The app cache is off and cache mode is LOAD_NO_CACHE, so every load fetches the page
        // again.
        webSettings.setAppCacheEnabled(false);

        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    private class GigsJavascriptInterface extends CustomJavascriptInterface {

        @JavascriptInterface
        @Override
        public void popUp(final String text) {
            // The bridge is called on the WebView's own thread, so the dialog is made on the main one.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The fragment may have been detached by the time the posted runnable runs, so
                    // no dialog is built without an activity.
                    if (getActivity() != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(text);
                        builder.setPositiveButton("ok", null);
                        builder.create().show();
                    }
                }
            });
        }

        @JavascriptInterface
        public void onActionComplete(String actions) {
            // Set before the context check, so back history is disabled even when the fragment is
            // detached.
            mNoBackHistory = true;

            // The text is split on commas and lower-cased: for example, "Open,SUBMITTED" refreshes
            // the offerwall list and then the history. Unknown entries are ignored, and because
            // entries are not trimmed, " submitted" does not match.
            List<String> actionList = Arrays.asList(actions.split(","));
            if (getContext() == null)
                return;

            for (String action : actionList) {
                switch (action.toLowerCase()) {
                    case "open":
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(OfferwallFragment.OFFERWALL_REFRESH_RECEIVER));
                        break;
                    case "submitted":
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(OfferwallFragmentHistory.HISTORY_REFRESH_RECEIVER));
                        break;
                }
            }
        }
    }

    /**
     * Returning true means the press was used to go back in the WebView; false lets SubActivity
     * run the default back handling.
     */
    public boolean onBackPressed() {
        if (mWebView != null && mWebView.canGoBack() && !mNoBackHistory) {
            mWebView.goBack();
            return true;
        }

        return false;
    }
}
