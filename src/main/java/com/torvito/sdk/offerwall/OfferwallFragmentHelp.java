/*
 * Shows the help (FAQ) page in a WebView under the "Help" action bar title. Four boolean arguments
 * choose which section anchor is added to the FAQ address. The address is built in onCreateView
 * and handed, with TASK_INIT, to the base web view client in onViewCreated. The "faq" bridge adds
 * nothing to the base bridge.
 */
package com.torvito.sdk.offerwall;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.torvito.sdk.R;
import com.torvito.sdk.common.ExtendWebViewFragment;
import com.torvito.sdk.core.BackgroundWorker;

public class OfferwallFragmentHelp extends ExtendWebViewFragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, BackgroundWorker.Callbacks {
    private static final String TASK_INIT = "faq_webview.init";

    /**
     * Boolean argument keys; a missing key reads as false, and getUrl picks at most one of them.
     */
    public static final String ARG_FOCUS_PENDING_COIN = "focus_pending_coin";
    public static final String ARG_FOCUS_REFERRAL = "focus_referral";
    public static final String ARG_FOCUS_INSTALL = "focus_install";
    public static final String ARG_FOCUS_RETENTION = "focus_retention";

    private WebView mWebView;
    private View mView;
    private boolean mFocusPendingCoin;
    private boolean mFocusReferral;
    private boolean mFocusInstall;
    private boolean mFocusRetention;

    /**
     * Built only while null, so a view recreated on the same fragment instance reuses the first
     * address.
     */
    private String mUrl;

    private class FaqCustomWebViewClient extends CustomWebViewClient {

        public FaqCustomWebViewClient(View view, String url, String taskName) {
            super(view, url, taskName);
        }
    }

    private class FaqCustomJavascriptInterface extends CustomJavascriptInterface {
    }

    /**
     * A null Bundle becomes an empty one, leaving every focus flag false, so the page opens with
     * no anchor.
     */
    protected static OfferwallFragmentHelp newInstance(Bundle bundle) {
        OfferwallFragmentHelp fragment = new OfferwallFragmentHelp();
        fragment.setArguments(bundle != null ? bundle : new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            mFocusPendingCoin = bundle.getBoolean(ARG_FOCUS_PENDING_COIN, false);
            mFocusReferral = bundle.getBoolean(ARG_FOCUS_REFERRAL, false);
            mFocusInstall = bundle.getBoolean(ARG_FOCUS_INSTALL, false);
            mFocusRetention = bundle.getBoolean(ARG_FOCUS_RETENTION, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_offerwall_webview, container, false);

        // The cast relies on the host being an AppCompatActivity, as SubActivity is.
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            ab.setTitle(R.string.help);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }

        mWebView = mView.findViewById(R.id.web);

        if (mUrl == null) {
            mUrl = getUrl();
        }

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The base client receives the root view, the built address and TASK_INIT; this subclass
        // adds no behaviour.
        mWebView.setWebViewClient(new FaqCustomWebViewClient(mView, mUrl, TASK_INIT));

        // Pages reach the bridge as the JavaScript object "faq".
        mWebView.addJavascriptInterface(new FaqCustomJavascriptInterface(), "faq");
    }

    private String getUrl() {
        String url = "https://www.offerwall-host.example/app/profile/?ty=faq";

        // The first true flag wins, in the order pending coin, referral, install, retention. For
        // example, referral and install both true gives "#referral"; with no flag set, the query
        // address is used unchanged.
        if (mFocusPendingCoin) {
            url += "#nocoin";
        } else if (mFocusReferral) {
            url += "#referral";
        } else if (mFocusInstall) {
            url += "#install";
        } else if (mFocusRetention) {
            url += "#retention";
        }

        return url;
    }

}
